/*
 * Mutable record of one refresh of the external device's connection and state: XduManager builds a
 * fresh one on each refresh, XduResponse.applyTo copies the parsed reply into it, and XduManager
 * publishes it through setXduData.
 */
package com.valsavan.nokia.androidappsinstallationapp.xdu;

/**
 * Plain Old Java Object for all XDU related data.
 */
public class XduData {

	/**
	 * XduManager sets these codes: -1 by default, 0 when the device was reached and read, 1 when
	 * no matching device answered, 2 when both ports refused, 3 when there is no wifi, 4 when a
	 * config was rejected, and 5 when wifi is not the active connection. getErrorForCode turns
	 * each code into a message.
	 */
	public int cpeState; // state of the connection to the external device

	/**
	 * If the IDU is found or not.
	 */
	public int iduFound;

    /**
     * ODU internal state (see {@link XduManager})
     */
    public int oduState;
    
	public String apn;
	public String ip;
	public String oduType;
    public String udid;
    public String serial;
    public int antennaFrequency;
    public int antennaFrequencyChannel;
    public int antennaHAngle;
    public int antennaVAngle;
    public boolean antennaNarrowBeamMode;

    public long configuredCellId;
    public String oduVariant;
    public String oduVersion;
    public String oduBaseVersion;
    public int configuredPci;
    public int configuredFreqId;
    public String oduTr069status;
    public boolean oduMeasurementsValid;
    public boolean oduStateWrongCell;

    /**
     * These are the values for the current cell. applyTo compares cellId with configuredCellId to
     * set oduStateWrongCell, and readXduData sets pci and freqId to -1 before each read.
     */
    public long cellId;
    public int rsrp;
    public String rsrpDbm;
    public int pci;
    public int freqId;
    public int badSignal;
    /**
     * Copied from the reply's configApplyStatus; refreshXduState reports cpeState 4 when this
     * value is negative.
     */
    public int oduConfigStatus;

    @Override
    public String toString() {
        // Written to the debug log on each refresh; a null string prints as "null".
        return "XduData{" +
                "cpeState=" + cpeState +
                ", iduFound=" + iduFound +
                ", oduState=" + oduState +
                ", apn='" + apn + '\'' +
                ", ip='" + ip + '\'' +
                ", oduType='" + oduType + '\'' +
                ", udid='" + udid + '\'' +
                ", serial='" + serial + '\'' +
                ", antennaFrequency=" + antennaFrequency +
                ", antennaFrequencyChannel=" + antennaFrequencyChannel +
                ", antennaHAngle=" + antennaHAngle +
                ", antennaVAngle=" + antennaVAngle +
                ", antennaNarrowBeamMode=" + antennaNarrowBeamMode +
                ", configuredCellId=" + configuredCellId +
                ", oduVariant='" + oduVariant + '\'' +
                ", oduVersion='" + oduVersion + '\'' +
                ", oduBaseVersion='" + oduBaseVersion + '\'' +
                ", configuredPci=" + configuredPci +
                ", configuredFreqId=" + configuredFreqId +
                ", oduTr069status='" + oduTr069status + '\'' +
                ", oduMeasurementsValid=" + oduMeasurementsValid +
                ", oduStateWrongCell=" + oduStateWrongCell +
                ", cellId=" + cellId +
                ", RSRP=" + rsrp +
                ", RSRPdBm='" + rsrpDbm + '\'' +
                ", pci=" + pci +
                ", freqId=" + freqId +
                ", badSignal=" + badSignal +
                ", oduConfigStatus=" + oduConfigStatus +
                '}';
    }
}
