/*
 * Talks to a remote controller over HTTPS and keeps the controller settings in a single shared
 * object whose state is all static. getInstance, given a context, loads the localized error texts
 * and the persisted service number, unfinished QR code and install flag once. The setters guard
 * their writes with one lock and write through to SharedPreferences. getBsLocation, setOduLocation
 * and getConfigForOdu each build a GET URL from baseUrl, refuse anything but https, send Basic
 * auth from authCredentials, and turn transport failures, HTTP statuses and the JSON "status"
 * field into integer codes. getErrorMessage then turns a code into text, adding the detail left in
 * lastError by the latest request. Until applyControllerConfig or applyControllerAddress sets an
 * address, requests go to the default localhost URL.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.webkit.URLUtil;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.util.ServerCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one eagerly created instance, and every field is static, so all callers share the same
 * controller URL, credentials, persisted values and last error text.
 */
public class ControllerApi
{
    private static final ControllerApi instance = new ControllerApi();
    /**
     * Guards writes to the persisted values, the controller address and the credentials, so each
     * prefs write and its matching field update happen together.
     */
    private static final Object lock = new Object();
    /**
     * Read without the lock in getInstance and set to true only at the end of loadConfig, after
     * every cached value has been filled in.
     */
    private static boolean initialized = false;

    /**
     * Detail text for the latest request, appended by getErrorMessage; each request clears it
     * first, so only that request's failure is shown.
     */
    private static volatile String   lastError  = null;
    /**
     * Starts as an https address so that it passes the isHttpsUrl check; each request appends its
     * endpoint path and query directly to this value.
     */
    private static volatile String   baseUrl = "https://localhost";
    /**
     * Sent as given after "Basic " in every request; setControllerAddress and
     * setControllerAddressWithCredentials replace it, usually with Base64 text.
     */
    private static volatile String   authCredentials = "nobody:nothing";
    private static volatile String   serviceTel = null;
    private static volatile String   unfinishedQrCode = null;
    private static volatile boolean  installDone = false;

    /**
     * Stay empty until loadConfig runs, so a failure before any getInstance call with a context
     * records an empty detail, and getErrorMessage then adds nothing because it skips zero-length
     * text.
     */
    private static String protocolErrorMsg        = "";
    private static String sslErrorMsg             = "";
    private static String unknownHostErrorMsg     = "";
    private static String unverifiedPeerErrorMsg  = "";
    private static String unsupportedUrlErrorMsg  = "";
    private static String unsecureConnErrorMsg    = "";
    private static String malformedUrlErrorMsg    = "";

    private ControllerApi()
    {
    }

    /**
     * A null context returns the shared instance without loading anything, so the cached texts and
     * persisted values keep their defaults until a call passes a real context.
     */
    public static ControllerApi getInstance(Context context)
    {
        if (context == null)
            return instance;

        // The first call with a non-null context runs loadConfig; once initialized is true, later
        // calls skip it.
        if (!initialized)
            loadConfig(context);

        return instance;
    }

    private static void loadConfig(Context context)
    {
        synchronized(lock) {
            // Avoiding constant resource fetch.
            protocolErrorMsg          = context.getResources().getString(R.string.cif_error_msg_protocol);
            sslErrorMsg               = context.getResources().getString(R.string.cif_error_msg_ssl);
            unknownHostErrorMsg       = context.getResources().getString(R.string.cif_error_msg_unknown_host);
            unverifiedPeerErrorMsg    = context.getResources().getString(R.string.cif_error_msg_unverified_peer);
            malformedUrlErrorMsg      = context.getResources().getString(R.string.cif_error_msg_malformed_url);
            unsupportedUrlErrorMsg    = context.getResources().getString(R.string.cif_error_msg_unsupported_url);
            unsecureConnErrorMsg      = context.getResources().getString(R.string.cif_error_msg_unsecure_connection);
            // A missing key gives "" rather than null, so after loading getServiceTel returns ""
            // when nothing was stored, and getUnfinishedQrCode turns "" into null.
            serviceTel                = getPrefs(context).getString("serviceTel", "");
            unfinishedQrCode          = getPrefs(context).getString("unfinishedQRCode", "");
            installDone               = getPrefs(context).getBoolean("installDone", false);
            initialized = true;
        }
    }

    /**
     * The application context must be a MyFastmileApp, because the cast throws ClassCastException
     * otherwise; that class supplies the name of the preferences file that every value here is
     * read from and written to.
     */
    private static SharedPreferences getPrefs(Context context) {

        String prefsName = ((MyFastmileApp)context.getApplicationContext()).getPrefsName();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * apply() writes the preference in the background, but the field is set in the same locked
     * block, so isInstallDone returns the new value at once.
     */
    public void setInstallDone(Context context, boolean bDone)
    {
        synchronized(lock) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putBoolean("installDone", bDone);
            editor.apply();
            installDone = bDone;
        }
    }

    boolean isInstallDone()
    {
        synchronized(lock){
            return installDone;
        }
    }


    /**
     * Null or empty numbers are ignored. The preference is written only when the number differs
     * from the current one and a context is given; the field is always updated, so with a null
     * context a new number lasts only until loadConfig reads the stored one again in a new
     * process.
     */
    public void setServiceTel(Context context, String tel)
    {
        if (tel == null || tel.length() == 0)
            return;	// not valid parameter

        synchronized(lock){
            // Comparing with the cached value skips a prefs write when the same number arrives
            // twice, as happens when the same controller settings are applied again.
            if (!tel.equals(serviceTel))
            {
                // Service tel number has changed - any context provided?
                if (context != null)
                {
                    // Yes, store in shared prefs
                    SharedPreferences sharedPref = getPrefs(context);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("serviceTel", tel);
                    editor.apply();
                }
            }

            serviceTel = tel;
        }
    }

    /**
     * Returns null before any loadConfig and "" afterwards when no number was ever stored, so
     * callers may need to handle both.
     */
    public String getServiceTel()
    {
        synchronized(lock){
            return serviceTel;
        }
    }

    /**
     * Null is stored as "", the value that getUnfinishedQrCode reports as no code. The context
     * must not be null, because getPrefs uses it before anything is written.
     */
    public void setUnfinishedQrCode(Context context, String qrCode)
    {
        if (qrCode == null) {
            qrCode = "";
        }
        AppLog.debug("LTTH-I-ControllerIf", "Setting unfinished QR code to shared preferences: " + qrCode);

        synchronized(lock) {
            SharedPreferences sharedPref = getPrefs(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("unfinishedQRCode", qrCode);	// Empty string means clear
            editor.apply();
            unfinishedQrCode = qrCode;
        }
    }

    /**
     * Treats null and "" alike and returns null for both, so callers need to test for null only.
     */
    String getUnfinishedQrCode()
    {
        String code;

        synchronized(lock){
            code = unfinishedQrCode;
        }

        if (code == null || code.length() == 0)
            code = null;

        return code;
    }

    /**
     * Maps the local codes used in this class to resource strings. Code 0 and code -6 produce
     * error = false; every other code produces true. For example, after an UnknownHostException
     * the request returns -2, and the result is the could-not-connect text, then a blank line,
     * then unknownHostErrorMsg.
     */
    public  ErrorMessage getErrorMessage(Context context, int errorCode)
    {
        boolean error = true;
        String  message;

        switch(errorCode) {
            case 0:
                message = context.getResources().getString(R.string.cif_no_error);
                error = false;
                break;
            case -1:
                message = context.getResources().getString(R.string.cif_default_error);
                break;
            case -2:
                message = context.getResources().getString(R.string.cif_could_not_connect_to_controller);
                break;
            case -3:
                message = context.getResources().getString(R.string.cif_odu_already_setup);
                break;
            case -4:
                message = context.getResources().getString(R.string.cif_odu_not_registered);
                break;
            case -5:
                message = context.getResources().getString(R.string.cif_location_not_correct_for_odu);
                break;
            case -6:
                message = context.getResources().getString(R.string.cif_no_available_cells);
                error = false;
                break;
            case -7:
                message = context.getResources().getString(R.string.cif_problem_with_ssl_certificate);
                break;
            case -8:
                message = context.getResources().getString(R.string.cif_activation_code_locked);
                break;
            case -9:
                message = context.getResources().getString(R.string.cif_invalid_activation_code);
                break;
            case -10:
                message = context.getResources().getString(R.string.cif_error_config_file_validation);
                break;
            case -11:
                message = context.getResources().getString(R.string.cif_error_no_config_file_found);
                break;
            case -100:
                message = context.getResources().getString(R.string.cif_invalid_username_password);
                break;
            case -101:
                message = context.getResources().getString(R.string.cif_invalid_url);
                break;
            default:
                // 401 must be tested before the 300 to 600 range, which also contains it. The
                // request methods themselves turn 401 into -100, so this branch handles a raw 401
                // passed in from elsewhere; a raw 500 from a request falls into the range branch.
                if(errorCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    message = context.getResources().getString(R.string.cif_invalid_http_credentials);
                    break;
                }else if (errorCode >= 300  &&  errorCode <= 600)
                {
                    message = context.getResources().getString(R.string.cif_internal_http_error);
                    break;
                }

                message = context.getResources().getString(R.string.cif_default_error);
                break;
        }

        // Add further error info?
        String furtherInfo = getLastError();
        if (furtherInfo != null && furtherInfo.length() > 0) {
            message = message + "\n\n" + furtherInfo;
        }


        return new ErrorMessage(message, error);
    }

    /**
     * Always updates baseUrl when the address is non-empty. Null, "no-change" or "" keep the old
     * credentials. The credentials are Base64-encoded only when split(":") yields two or more
     * parts: "a:b" is encoded, "a:b:c" is encoded whole, and "name:" splits to one part because
     * split drops trailing empty strings, so it is stored verbatim like any text with no colon.
     */
    private boolean setControllerAddress(String controllerAddress, String credentials)
    {
        AppLog.debug("LTTH-I-ControllerIf", "Set controller address called with parameters" + controllerAddress);

        if (controllerAddress == null || controllerAddress.length() == 0)
            return false;

        synchronized(lock) {
            baseUrl = controllerAddress;

            // Keep the current credentials
            if (credentials == null || credentials.equals("no-change"))
                return true;

            if (credentials.length() > 0) {
                String temp[] = credentials.split(":");
                // Convert "name:pass" to Base64, keep anything else as given
                if (temp.length > 1)
                    authCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                else
                    authCredentials = credentials;
            }
        }
        return true;
    }

    /*
        Like setControllerAddress, but takes user and password separately and also saves them.
    */
    private boolean setControllerAddressWithCredentials(String controllerAddress, String user, String password)
    {
        AppLog.debug("LTTH-I-ControllerIf", "Set controller address (extended) called with parameters" + controllerAddress + " " + user);

        // Each argument is checked before the lock is taken, so a missing user or password returns
        // false and leaves both the address and the credentials unchanged.
        if (controllerAddress == null || controllerAddress.length() == 0)
            return false;
        if (user == null || user.length() == 0)
            return false;
        if (password == null || password.length() == 0)
            return false;

        // Unlike setControllerAddress, the pair is always Base64-encoded here, whatever characters
        // the user or password contain.
        String credentials = user + ":" + password;

        // Convert to Base64
        String authToken = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        // The address, the token and the saved credentials are updated inside one locked block, so
        // a reader that takes the lock sees either all old or all new values.
        synchronized(lock) {
            baseUrl = controllerAddress;

            if (authToken == null) {
                return false;
            }
            authCredentials = authToken;

            // save controller credentials
            ServerCredentials.saveCredentials(controllerAddress, user, password);
        }

        return true;
    }

    /**
     * Asks the controller which base station serves the ODU position and returns its location,
     * frequency, PCI, EARFCN, cell id and the distance to the ODU. oduLatLng must be non-null: the
     * log line allows null, but building the URL reads its latitude. Failures come back as a
     * LocationResult holding only a code.
     */
    public LocationResult getBsLocation(String udid, String pin, LatLng oduLatLng, ArrayList<Integer> cells)
    {
        AppLog.debug("LTTH-I-ControllerIf", "getBSLocationForODU called with udid = " + udid + " pin = " + pin + " OduLatLng " + (oduLatLng != null ? oduLatLng.toString() : " cells " + (cells != null ? cells.toString() : "")));

        String url;

        // "%,3.7f" with Locale.US always gives a dot and seven decimals, for example 48.1234567
        // becomes "48.1234567"; the grouping comma would only appear at 1000 or more, which
        // coordinates never reach. udid and pin are appended without URL encoding.
        url = baseUrl + "/appGetBSLocation?udid=" + udid + "&ODULat=" + String.format(Locale.US, "%,3.7f", oduLatLng.latitude)
                      + "&ODULon=" + String.format(Locale.US, "%,3.7f", oduLatLng.longitude);

        // Cells to skip are sent as one comma-separated value, for example [101, 102] gives
        // "&ignoreCells=101,102"; a null or empty list adds no parameter.
        if (cells != null && cells.size() > 0) {
            url = url + "&ignoreCells=" + String.valueOf(cells.get(0));
            for (int index = 1; index < cells.size(); index ++)
                url = url + "," + String.valueOf(cells.get(index));
        }

        if (pin != null && pin.length() > 0)
            url = url + "&PIN=" + pin;

        AppLog.debug("LTTH-I-ControllerIf", "url = " + url);

        // Clears the previous request's detail, so a later getErrorMessage cannot show a stale
        // message for this call.
        setLastError(null);

        URL u;

        try {
            u = new URL(url);
        } catch (MalformedURLException excp) {
            setLastError(malformedUrlErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "MalformedURLException: " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return errorResult(-2);
        }

        // isNetworkUrl accepts http and https, so together with the next check only https URLs go
        // on to open a connection; each rejection returns -2 with its own detail text.
        if(!URLUtil.isNetworkUrl(url))
        {
            setLastError(unsupportedUrlErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "Unsupported url type: " + u.getProtocol());
            return errorResult(-2);
        }
        //a check for url security
        if(!URLUtil.isHttpsUrl(url))
        {
            setLastError(unsecureConnErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "Unsecure connection detected (http url provided) ");
            return errorResult(-2);
        }

        HttpsURLConnection urlConnection = null;
        int responseCode = 0;

        try {
            // getResponseCode is the call that actually connects, sends the request and reads the
            // status line, so connection, TLS and DNS failures are raised here.
            urlConnection = (HttpsURLConnection) u.openConnection();
            configureConnection(urlConnection, 0);
            responseCode = urlConnection.getResponseCode();
        } catch (ProtocolException perr) {
            setLastError(protocolErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(perr);
            return errorResult(-2);
        } catch (SSLProtocolException sslperr) {
            setLastError(protocolErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(sslperr);
            return errorResult(-2);
        }
        catch (SSLHandshakeException sslException)
        {
            setLastError(sslErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(sslException);
            return errorResult(-7);

        }catch(UnknownHostException exceptionUHost){
            setLastError(unknownHostErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(exceptionUHost);
            return errorResult(-2);
        }catch(SSLPeerUnverifiedException excpUnverified){
            setLastError(unverifiedPeerErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(excpUnverified);
            return errorResult(-2);
        }
        catch (IOException excp) {
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(excp);
            return errorResult(-2);
        }

        AppLog.debug("LTTH-I-ControllerIf", "Response code = " + responseCode);

        // 401 becomes -100 and 404 becomes -101; any other status, for example 500, is returned as
        // it is and falls into getErrorMessage's 300 to 600 range.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                return errorResult(-100);
            else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                return errorResult(-101);
            else
                return errorResult(responseCode);
        }

        // readLine drops line breaks, so the body is joined into one string; JSON parsing is not
        // affected by this.
        try(BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            AppLog.debug("LTTH-I-ControllerIf", "Http response output " + sb.toString());

            ParseResult result = parseResponse(sb.toString());

            // A null json means the body was empty, was not JSON, or had a non-zero status, for
            // example status 14 becomes -5 through mapRemoteErrorCode.
            if (result.json == null)
                return errorResult(result.code);
            // Every field is read as a string and parsed. A missing field returns -1, and
            // non-numeric text throws NumberFormatException, caught below as -1.
            double baseLat, baseLon;
            if (result.json.has("BSLat"))
                    baseLat = Double.parseDouble(result.json.getString("BSLat"));
            else
                    return errorResult(-1);
            if (result.json.has("BSLon"))
                    baseLon = Double.parseDouble(result.json.getString("BSLon"));
            else
                    return errorResult(-1);
            int cellId;
            if (result.json.has("cellId"))
                    cellId = Integer.parseInt(result.json.getString("cellId"));
            else
                    return errorResult(-1);
            float freq;
            if (result.json.has("freq"))
                    freq = Float.parseFloat(result.json.getString("freq"));
            else
                    return errorResult(-1);
            int earfcn;
            if (result.json.has("freqId"))
                    earfcn = Integer.parseInt(result.json.getString("freqId"));
            else
                    return errorResult(-1);
            int pci;
            if (result.json.has("pci"))
                    pci = Integer.parseInt(result.json.getString("pci"));
            else
                    return errorResult(-1);
            float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0], which is then rounded
            // to the nearest metre, for example 1234.6 gives 1235.
            Location.distanceBetween(baseLat, baseLon, oduLatLng.latitude, oduLatLng.longitude, results);
            int distance = Math.round(results[0]);

            AppLog.info("LTTH-I-ControllerIf", "Get BS Location output:");
            AppLog.info("LTTH-I-ControllerIf", "BaseLat = " + baseLat);
            AppLog.info("LTTH-I-ControllerIf", "BaseLon = " + baseLon);
            AppLog.info("LTTH-I-ControllerIf", "CellId = " + cellId);
            AppLog.info("LTTH-I-ControllerIf", "Freq = " + freq);
            AppLog.info("LTTH-I-ControllerIf", "earfcn " + earfcn);
            AppLog.info("LTTH-I-ControllerIf", "pci " + pci);
            AppLog.info("LTTH-I-ControllerIf", "distance " + distance);
            // Code 0 marks the only result whose other fields are filled in; every early return
            // above yields zeros in them.
            return new LocationResult(0, freq, pci, earfcn, distance, cellId, baseLat, baseLon);
        } catch (final NumberFormatException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            return errorResult(-1);
        } catch (SocketTimeoutException excp) {
            AppLog.error("LTTH-I-ControllerIf", "Timeout exception " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return errorResult(-1);
        } catch (IOException excp) {
            AppLog.error("LTTH-I-ControllerIf", "IO exception " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return errorResult(-1);
        } catch (JSONException jexcp) {
            AppLog.error("LTTH-I-ControllerIf", "JSON exception " + jexcp);
            com.crashlytics.android.Crashlytics.logException(jexcp);
            return errorResult(-1);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Carries the outcome of parseResponse, where code 0 comes with the parsed object and any
     * other code comes with null.
     */
    private class ParseResult {
        int code = 0;
        JSONObject json = null;

        public ParseResult(int code, JSONObject json)
        {
            this.code = code;
            this.json = json;
        }
    }

    /**
     * Turns a response body into a ParseResult. json is non-null only when the body is a JSON
     * object whose "status" reads as 0. An empty body, invalid JSON or a missing or non-numeric
     * status give -1, and a non-zero status is translated by mapRemoteErrorCode.
     */
    private ParseResult parseResponse(String data)
    {
        JSONObject response;

        if(data == null || data.equals("")){
            AppLog.error("LTTH-I-ControllerIf", "No response data");
            return new ParseResult(-1, null);
        }
        try {

            response = new JSONObject(data);

        }catch (JSONException jexcp) {
            com.crashlytics.android.Crashlytics.logException(jexcp);
            AppLog.error("LTTH-I-ControllerIf", "JSONException: " + jexcp);
            return new ParseResult(-1, null);
        }

        AppLog.debug("LTTH-I-ControllerIf", "Response output (JSON):" + response.toString());
        //We should not assume that is SUCCESS at this point.
        if(!response.has("status")){
            //error json object , something went wrong in the final json response from the controller
            return new ParseResult(-1, null);
        }

        int reply;
        try {
            // The status is read with getString and then parsed, so a value that is present but
            // not numeric ends in the catch below with -1.
            reply = Integer.parseInt(response.getString("status"));
        } catch (JSONException | NumberFormatException jexcp) {
            AppLog.error("LTTH-I-ControllerIf", "Exception while trying to set the status. JSONException: " + jexcp);
            //TODO change the error code from default
            return new ParseResult(-1, null);
        }

        if(reply != 0)
        {
            AppLog.debug("LTTH-I-ControllerIf", "Got remote error code :" + reply);
            // A non-zero status is never passed back raw; for example status 1 becomes -8 and
            // status 5 becomes -1.
            return new ParseResult(mapRemoteErrorCode(reply), null);
        }

        return new ParseResult(0, response);
    }

    /**
     * Builds a result that carries only a code, so every other field keeps its zero default.
     */
    public LocationResult errorResult(int code)
    {
        return new LocationResult(code);
    }

    /**
     * Value returned by getBsLocation; callers should read the other getters only when getCode()
     * is 0, because they are zero otherwise.
     */
    public class LocationResult {
        int code = 0;
        float freq = 0;
        int pci = 0;
        int earfcn = 0;
        int distance = 0;
        int cellId = 0;
        double baseLat, baseLon;

        public LocationResult(int code)
        {
            this.code = code;
        }

        public LocationResult(int code, float freq, int pci, int earfcn, int distance, int cellId, double baseLat, double baseLon)
        {
            this.code = code;
            this.freq = freq;
            this.pci = pci;
            this.earfcn = earfcn;
            this.distance = distance;
            this.cellId = cellId;
            this.baseLat = baseLat;
            this.baseLon = baseLon;
        }

        public int   getCode()     { return code;     }
        public float getFreq()     { return freq;     }
        public int   getPci()      { return pci;      }
        public int   getEarfcn()   { return earfcn;   }
        public int   getDistance() { return distance; }
        public int   getCellId()   { return cellId;   }
        public double getBaseLat() { return baseLat;  }
        public double getBaseLon() { return baseLon;  }
    }

    /**
     * Outcome of getConfigForOdu. data is non-null only when the code is 0 and a body was
     * downloaded; code 0 with null data means the controller answered 404.
     */
    class ConfigResult {
        int code = 0;
        byte[] data = null;

        public ConfigResult(int code, byte[] data)
        {
            this.code = code;
            this.data = data;
        }
    }
    /**
     * A timeout of zero or less gives a 10000 ms read timeout, and the connect timeout is always
     * 10000 ms; getConfigForOdu passes 60000 to wait longer for its download. It must be called
     * before getResponseCode, because the request method and headers cannot be changed once the
     * connection is open.
     */
    private void configureConnection(HttpsURLConnection urlConnection, int timeout)
            throws ProtocolException {
        if (timeout <= 0)
            timeout = 10000;
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        // Reads the volatile credentials without the lock, so a request uses whatever token is
        // current when the connection is set up.
        urlConnection.setRequestProperty("Authorization", "Basic " + authCredentials);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(timeout);

    }

    /**
     * Reports the ODU position, and optionally the measured angles, to the controller, and returns
     * an int code instead of a result object. Only the body's status is used: 0 means success, a
     * non-zero status is mapped by mapRemoteErrorCode, and transport and HTTP failures use the
     * same codes as getBsLocation. oduLatLng must be non-null.
     */
    public int setOduLocation(String udid, String pin, LatLng oduLatLng, boolean generateOduFeedback, int measuredWallHAngle, int instructedTiltAngle)
    {
        AppLog.debug("LTTH-I-ControllerIf", "SetLocationForOdu called with udid " + udid + " pin " + pin + " oduLocation " + (oduLatLng != null ? oduLatLng.toString() : " anglesMeasured " + generateOduFeedback +  " wallHAngle " + measuredWallHAngle +  " instructedTiltAngle " +  instructedTiltAngle));

        String url;

        url = baseUrl + "/appSetODULocation?&udid=" + udid + "&ODULat=" + String.format(Locale.US, "%,3.7f", oduLatLng.latitude)
                + "&ODULon=" + String.format(Locale.US, "%,3.7f", oduLatLng.longitude);


        // The angles are sent only when generateOduFeedback is true, for example 35 and 5 give
        // "&measuredWallHAngle=35&instructedTiltAngle=5".
        if (generateOduFeedback)
            url = url + "&measuredWallHAngle=" + measuredWallHAngle + "&instructedTiltAngle=" + instructedTiltAngle;

        if (pin != null && pin.length() > 0)
            url = url + "&PIN=" + pin;

        AppLog.debug("LTTH-I-ControllerIf", "URL = " + url);

        setLastError(null);

        HttpsURLConnection urlConnection = null;
        URL u;

        try {
            u = new URL(url);
        } catch (MalformedURLException excp) {
            setLastError(malformedUrlErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "MalformedURLException: " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return -2;
        }

        if(!URLUtil.isNetworkUrl(url))
        {
           setLastError(unsupportedUrlErrorMsg);
           AppLog.error("LTTH-I-ControllerIf", "Unsupported url type: " + u.getProtocol());
           return -2;
        }
        //a check for url security
        if(!URLUtil.isHttpsUrl(url))
        {
            setLastError(unsecureConnErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "Unsecure connection detected (http url provided) ");
            return -2;
        }
        int responseCode = 0;

        try {
            urlConnection = (HttpsURLConnection) u.openConnection();
            configureConnection(urlConnection, 0);
            responseCode = urlConnection.getResponseCode();
        } catch (ProtocolException perr) {
            AppLog.error("LTTH-I-ControllerIf", "ProtocolException: " + perr);
            if (urlConnection != null)
                urlConnection.disconnect();
            setLastError(protocolErrorMsg);
            com.crashlytics.android.Crashlytics.logException(perr);
            return -2;

        } catch (SSLProtocolException sslperr) {
            AppLog.error("LTTH-I-ControllerIf", "SSLProtocolException: " + sslperr);
            if (urlConnection != null)
                urlConnection.disconnect();
            setLastError(protocolErrorMsg);
            com.crashlytics.android.Crashlytics.logException(sslperr);
            return -2;

        }
        catch (SSLHandshakeException sslException)
        {
            AppLog.error("LTTH-I-ControllerIf", "SSLHandshakeException: " + sslException);
            if (urlConnection != null)
                urlConnection.disconnect();
            setLastError(sslErrorMsg);
            com.crashlytics.android.Crashlytics.logException(sslException);
            return -7;

        }catch(UnknownHostException exceptionUHost){
            AppLog.error("LTTH-I-ControllerIf", "UnknownHostException: " + exceptionUHost);

            if (urlConnection != null)
                urlConnection.disconnect();
            setLastError(unknownHostErrorMsg);
            com.crashlytics.android.Crashlytics.logException(exceptionUHost);
            return -2;

        }catch(SSLPeerUnverifiedException excpUnverified){
            AppLog.error("LTTH-I-ControllerIf", "SSLPeerUnverifiedException: " + excpUnverified);
            if (urlConnection != null)
                urlConnection.disconnect();
            setLastError(unverifiedPeerErrorMsg);
            com.crashlytics.android.Crashlytics.logException(excpUnverified);
            return -2;

        } catch (IOException excp) {
            AppLog.error("LTTH-I-ControllerIf", "IOException: " + excp);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(excp);
            return -2;
        }

        AppLog.debug("LTTH-I-ControllerIf", "Response code = " + responseCode);

        // Uses the same status mapping as getBsLocation: 401 gives -100, 404 gives -101, and other
        // statuses are returned as they are.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                return -100;
            else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                return -101;
            else
                return responseCode;
        }

        try(BufferedReader br = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            AppLog.debug("LTTH-I-ControllerIf", "Response output (string) = " + sb.toString());

            ParseResult result = parseResponse(sb.toString());
            // Any other fields in the JSON reply are ignored; a malformed body or a missing status
            // gives -1.
            return result.code;

        } catch (IOException excp) {
            AppLog.error("LTTH-I-ControllerIf", "IO Exception " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return -1;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * config must not be null. An empty or null URL leaves the address and credentials untouched,
     * and the auth value is handled by setControllerAddress's rules, so "no-change" keeps the
     * current token. The service number is persisted only when context is non-null.
     */
    void applyControllerConfig(Context context, ControllerSettings config)
    {
        // Trigger update of controller url (only if a valid address - not empty/null)
        if (config.getUrl() != null && !config.getUrl().equals(""))
        {
            setControllerAddress(config.getUrl(), config.getAuth());
        }

        // Update service number (only if a valid number - not empty/null)
        if (config.getCustomerServiceTel() != null && !config.getCustomerServiceTel().equals(""))
        {
            setServiceTel(context, config.getCustomerServiceTel());
        }

    }

    void applyControllerAddress(String controllerAddress, String user, String password)
    {
        if (controllerAddress == null || controllerAddress.equals("")) {
            return;
        }

        // The boolean result is discarded, so an empty user or password leaves the previous
        // address and credentials in place without telling the caller.
        setControllerAddressWithCredentials(controllerAddress, user, password);
    }

    /**
     * Downloads the raw configuration package for the ODU into memory, with a 60 s read timeout
     * and a 100 KB cap. Transport failures use the same codes as the other requests. The HTTP
     * statuses are mapped differently: 403 gives -4, 404 gives 0 with no data, 204 gives -11, and
     * any other non-200 status is returned as it is.
     */
    public ConfigResult getConfigForOdu(String udid)
    {
        AppLog.debug("LTTH-I-ControllerIf", "getConfigForODU called with udid " + (udid != null ? udid : ""));

        String url = baseUrl + "/appGetConfigForCPE?udid=" + udid;

        AppLog.debug("LTTH-I-ControllerIf", "URL = " + url);

        setLastError(null);

        URL u;

        try {
            u = new URL(url);
        } catch (MalformedURLException excp) {
            setLastError(malformedUrlErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "MalformedURLException: " + excp);
            com.crashlytics.android.Crashlytics.logException(excp);
            return new ConfigResult(-2,null);
        }

        if(!URLUtil.isNetworkUrl(url))
        {
            setLastError(unsupportedUrlErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "Unsupported url type: " + u.getProtocol());
            return new ConfigResult(-2,null);
        }
        //a check for url security
        if(!URLUtil.isHttpsUrl(url))
        {
            setLastError(unsecureConnErrorMsg);
            AppLog.error("LTTH-I-ControllerIf", "Unsecure connection detected (http url provided) ");
            return new ConfigResult(-2,null);
        }
        HttpsURLConnection urlConnection = null;
        int responseCode = 0;

        try {
            urlConnection = (HttpsURLConnection) u.openConnection();
            configureConnection(urlConnection, 60 * 1000);
            responseCode = urlConnection.getResponseCode();
        } catch (ProtocolException perr) {
            AppLog.error("LTTH-I-ControllerIf", "ProtocolException: " + perr);
            setLastError(protocolErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(perr);
            return new ConfigResult(-2,null);

        } catch (SSLProtocolException sslperr) {
            AppLog.error("LTTH-I-ControllerIf", "SSLProtocolException: " + sslperr);
            setLastError(protocolErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(sslperr);
            return new ConfigResult(-2,null);

        }
        catch (SSLHandshakeException sslException)
        {
            AppLog.error("LTTH-I-ControllerIf", "SSLHandshakeException: " + sslException);
            setLastError(sslErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(sslException);
            return new ConfigResult(-7,null);

        }catch(UnknownHostException exceptionUHost){
            AppLog.error("LTTH-I-ControllerIf", "UnknownHostException: " + exceptionUHost);
            setLastError(unknownHostErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(exceptionUHost);
            return new ConfigResult(-2,null);

        }catch(SSLPeerUnverifiedException excpUnverified){
            AppLog.error("LTTH-I-ControllerIf", "SSLPeerUnverifiedException: " + excpUnverified);
            setLastError(unverifiedPeerErrorMsg);
            if (urlConnection != null)
                urlConnection.disconnect();
            return new ConfigResult(-2,null);

        } catch (IOException excp) {
            AppLog.error("LTTH-I-ControllerIf", "IO Exception: " + excp);
            if (urlConnection != null)
                urlConnection.disconnect();
            com.crashlytics.android.Crashlytics.logException(excp);
            return new ConfigResult(-2,null);
        }

        AppLog.debug("LTTH-I-ControllerIf", "Response code = " + responseCode);

        // 401 is checked first and the other statuses in turn; only 200 reaches the download
        // branch below.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppLog.debug("LTTH-I-ControllerIf", "Authentication error. User has not sent credentials, or has sent incorrect credentials in the HTTP Request");
                return new ConfigResult(-100, null);
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                AppLog.debug("LTTH-I-ControllerIf", "ODU not registered in controller's db or invalid link parameters");
                return new ConfigResult(-4, null);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                AppLog.debug("LTTH-I-ControllerIf", "Configuration feature not supported. Proceeding normally with legacy version");
                return new ConfigResult(0, null);
            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                AppLog.debug("LTTH-I-ControllerIf", "No configuration file was found in FastMile controller");
                return new ConfigResult(-11, null);
            }else {
                AppLog.warning("LTTH-I-ControllerIf", "Unhandled http response code");
                return new ConfigResult(responseCode, null);
            }
        }else{
            InputStream is = null;

            try {
                String contentType = urlConnection.getContentType();
                // getContentLength returns -1 when the header is missing or cannot be parsed, so
                // the declared size cannot be trusted and the copy loop below enforces the limit
                // again.
                int contentLength = urlConnection.getContentLength();
                String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

                AppLog.debug("LTTH-I-ControllerIf", "Content-Type = " + (contentType != null ? contentType : "N/A"));
                AppLog.debug("LTTH-I-ControllerIf", "Content-Disposition = " + (contentDisposition != null ? contentDisposition : "N/A"));
                AppLog.debug("LTTH-I-ControllerIf", "Content-Length = " + contentLength);

                if (contentLength == -1)
                {
                    // No content length provided; proceed anyway
                    AppLog.warning("LTTH-I-ControllerIf", "Content Length not defined in header of response. Proceeding nevertheless");
                }
                else if (contentLength > 100*1024) //100 Kbytes
                {
                    // Config files cannot be larger than 100 KB
                    AppLog.error("LTTH-I-ControllerIf", "Configuration package size exceeds 100KB (size = " + contentLength + " bytes).");
                    return new ConfigResult(-10, null);
                }

                is = urlConnection.getInputStream();

                // Buffer to accept all incoming data
                byte[] inBuffer = new byte[100*1024]; //100 Kbytes
                // Reads in 4096-byte chunks; each chunk is copied to the end of the data already
                // stored in inBuffer.
                byte[] buffer = new byte[4096];
                int bytesRead, totalBytes = 0;
                // Keep on gobbling data from the input stream until it
                // comes to an end, or overflows the buffer.
                while ((bytesRead = is.read(buffer)) != -1) {
                    // Copying past the end of inBuffer throws
                    // IndexOutOfBoundsException, handled below.
                    System.arraycopy(buffer, 0, inBuffer, totalBytes, bytesRead);
                    // totalBytes is both the write offset and the final size; for example a
                    // 150000-byte body makes the copy at offset 102400 throw, and that gives -10.
                    totalBytes += bytesRead;
                }

                // Closed only on the success path; on exceptions the disconnect in finally
                // releases the connection.
                is.close();
                // A 200 reply with an empty body counts as a failed config validation, -10, and
                // not as a missing file, which is -11.
                if (totalBytes == 0) {
                    AppLog.error("LTTH-I-ControllerIf", "No response data");
                    return new ConfigResult(-10, null);
                }
                AppLog.debug("LTTH-I-ControllerIf", "Downloaded file len: " + totalBytes );

                // To avoid garbage, copy data into a data array
                byte[] data = new byte[totalBytes];
                // Copying into an array of exactly totalBytes makes data.length the true package
                // size for the caller.
                System.arraycopy(inBuffer, 0, data, 0, totalBytes);

                return new ConfigResult(0, data);

            } catch (IndexOutOfBoundsException excp) {
                // If the file is greater than 102400 bytes (sized defined above), the
                // copy into the buffer overflows it.
                AppLog.error("LTTH-I-ControllerIf", "IndexOutOfBoundsException Exception (Config Package probably is too large to fit in allocated byte buffer): " + excp);
                // A body larger than 102400 bytes ends here even when Content-Length was missing
                // or declared a smaller size.
                com.crashlytics.android.Crashlytics.logException(excp);
                return new ConfigResult(-10, null);

            } catch (IOException excp) {
                AppLog.error("LTTH-I-ControllerIf", "IO Exception: " + excp);
                com.crashlytics.android.Crashlytics.logException(excp);
                // A read failure partway through the download gives -1 and never returns partial
                // data.
                return new ConfigResult(-1, null);
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
    }


    /**
     * Calls Play services ProviderInstaller to install or update the platform security provider. A
     * repairable failure also posts a system notification telling the user how to fix Play
     * services; both failure kinds are logged and reported, and the method never throws them on to
     * the caller.
     */
    void  updateSecurityProvider(Context context) {

        AppLog.info("LTTH-I-ControllerIf", "Updating security provider");

        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            com.google.android.gms.common.GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());

            AppLog.error("LTTH-I-ControllerIf", "Failed to update security provider: " + e.toString());
            com.crashlytics.android.Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            AppLog.error("LTTH-I-ControllerIf", "Failed to update security provider: " + e.toString());
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Synchronizes on the single instance while writing a static volatile field; because only one
     * instance exists, every call shares the same monitor.
     */
    private synchronized void setLastError(String lastError)
    {
        this.lastError = lastError;
    }

    /**
     * Retrieves last error
     * @return
     */
    private synchronized String getLastError()
    {
        return lastError;
    }

    /**
     * Translates the controller's JSON status into this class's negative codes. Status 0 gives 0,
     * 1 gives -8, 2 gives -4, 13 gives -9, 14 gives -5, 17 gives -3 and 19 gives -6. Any other
     * value, for example 5, gives -1, the generic error.
     */
    private int mapRemoteErrorCode(int reply)
    {
        int code = -1;

        switch(reply)
        {
            case 0:
                code = 0;
                break;
            case 1:
                code = -8;
                break;
            case 2:
                code = -4;
                break;
            case 13:
                code = -9;
                break;
            case 14:
                code = -5;
                break;
            case 17:
                code = -3;
                break;
            case 19:
                code = -6;
                break;
            default:
                code = -1;
                break;
        }

        return code;
    }

    /**
     * Result of getErrorMessage. error is false only for codes 0 and -6, even though the message
     * may still carry the last detail text.
     */
    protected class ErrorMessage {
        public String  message = "";
        public boolean error   = false;

        public ErrorMessage(String message, boolean error)
        {
            this.message = message;
            this.error   = error;
        }
    }
}
