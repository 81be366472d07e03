/*
 * Runs an embedded NanoHTTPD server that answers requests from a single peer address and passes
 * each one to a KDX2S_Api, and it defines the /connect and /start request types used in the
 * handshake. startServer binds and starts the Server, then a background thread sends a /start
 * request to the peer: success moves the state to SERVING, and failure stops the server again.
 * Each request is checked for peer address and serial, then dispatched by HTTP method and URI
 * prefix to handlers that return JSON, plain text or a zip file stream. Files handed out as
 * downloads are queued and deleted at the next request or at stopServer. The optional
 * StateChangeListener receives state changes, diagnostic reports and disconnect notices, and
 * handlers call kdx2sApi without a null check, so setKdx2sApi must run before requests arrive.
 */
package com.evlarix.kdsmart.kdxs;

import android.util.Log;

import com.evlarix.kdsmart.db.util.JsonUtil;
import com.evlarix.util.Check;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Kds2xServer_v1 {

    private static final String TAG = "Kds2xServer";

    /**
     * The listener may be null, and every use below checks for that; the serial must match the
     * "serial" parameter of every request that serve will handle.
     */
    public Kds2xServer_v1(StateChangeListener listener, String mySerialNumber) {
        this.stateChangeListener = listener;
        this.mySerialNumber = mySerialNumber;
    }

    /**
     * Sent only by ConnectRequest's four-argument constructor; the map-based constructor keeps
     * whatever version the peer sent, so comparing versions is left to the caller.
     */
    private static final int PROTOCOL_VERSION = 2;

    /**
     * Matched by prefix after a '/' is appended to the URI, so "/disconnect" and "/disconnect/"
     * both reach the disconnect branch.
     */
    public static final String DISCONNECT = "/disconnect";
    public static final String PARAM_WHY = "why";

    /**
     * The command paths end in '/' because dispatch appends '/' to the URI before startsWith:
     * "/get/trials" and "/get/trials/" match, "/get/trialsX" does not, and "/get/trialData/" never
     * matches GET_TRIALS.
     */
    public static final String GET_TRIALS = "/get/trials/";
    public static final String DELETE_TRIALS = "/delete/trials/";

    public static final String GET_TRAITS = "/get/traits/";
    public static final String DELETE_TRAITS = "/delete/traits/";

    public static final String GET_TAGS = "/get/tags/";
    public static final String DELETE_TAGS = "/delete/tags/";

    public static final String GET_LOCKDOWN = "/get/lockdown/";
    public static final String SET_LOCKDOWN = "/set/lockdown/";

    public static final String GET_TRIAL_DATA = "/get/trialData/";
    public static final String POST_WORK = "/post/work/";

    public static final int DEFAULT_KDSMART_PORT = 11419;
    public static final int DEFAULT_KDXCHANGE_PORT = 11424;

    public static final String KDXCHANGE_SERVICE_NAME = "kdxchange";
    public static final String KDXCHANGE_SERVICE_TYPE = "_http._tcp.";

    /**
     * Content type of every JSON reply, both from jsonResult and from the lockdown query.
     */
    public static final String MIME_JSON = "application/json";

    /**
     * Parameters of the /connect handshake: one constructor builds an outgoing request, the other
     * validates an incoming parameter map.
     */
    public static class ConnectRequest {

        public final static String BASE_URL = "/connect";

        public static final String PARAM_VERSION = "version";
        public static final String PARAM_SERIAL = "serial";
        public static final String PARAM_DEVICE_NAME = "name";
        public static final String PARAM_DEVICE_SIZE = "size";
        public static final String PARAM_OPERATOR_NAME = "opname";

        public final String serial;
        public final String deviceName;
        public final String deviceSize;
        public final int protocolVersion;
        public final String operatorName;

        public static final String UTF_8 = "UTF-8";

        /**
         * A null operator name becomes "" so that asRequestString can test it for emptiness and
         * leave the parameter out.
         */
        public ConnectRequest(String serial, String deviceName, String deviceSize, String operatorName) {
            this.serial = serial;
            this.deviceName = deviceName;
            this.deviceSize = deviceSize;
            this.operatorName = (operatorName == null ? "" : operatorName);
            this.protocolVersion = PROTOCOL_VERSION;
        }

        /**
         * Checks version, serial, name and size in that order and throws on the first one that is
         * missing, naming that parameter; the operator name is optional and null becomes "".
         */
        public ConnectRequest(Map<String, String> params) throws InvalidRequestException {
            String vs = params.get(PARAM_VERSION);
            try {
                if (Check.isEmpty(vs)) {
                    throw new InvalidRequestException("missing parameter "+PARAM_VERSION);
                }
                // Integer.valueOf accepts only a plain integer: "2" gives 2, while "2.0" or "two"
                // ends in "Invalid version='2.0'".
                protocolVersion = Integer.valueOf(vs);
            } catch (NumberFormatException e) {
                throw new InvalidRequestException("Invalid "+PARAM_VERSION+"='" + vs + "'");
            }

            serial = params.get(PARAM_SERIAL);
            if (Check.isEmpty(serial)) {
                throw new InvalidRequestException("missing parameter "+PARAM_SERIAL);
            }

            deviceName = params.get(PARAM_DEVICE_NAME);
            if (Check.isEmpty(deviceName)) {
                throw new InvalidRequestException("missing parameter "+PARAM_DEVICE_NAME);
            }

            deviceSize = params.get(PARAM_DEVICE_SIZE);
            if (Check.isEmpty(deviceSize)) {
                throw new InvalidRequestException("missing parameter "+PARAM_DEVICE_SIZE);
            }

            String opname = params.get(PARAM_OPERATOR_NAME);
            operatorName = opname == null ? "" : opname;
        }

        /**
         * Builds "/connect?version=2&serial=...&name=...&size=..." and appends "&opname=..." only
         * when it is non-empty; serial, deviceName and deviceSize must be non-null, because
         * URLEncoder.encode rejects null.
         */
        public String asRequestString() throws UnsupportedEncodingException {
            // LinkedHashMap keeps insertion order, so the parameters always appear in the order
            // they are put.
            Map<String,String> params = new LinkedHashMap<>();

            params.put(PARAM_VERSION, Integer.toString(protocolVersion));

            // Values are form-encoded in UTF-8, so a device name "My Tab" is sent as "My+Tab"; the
            // version is digits only and is not encoded.
            params.put(PARAM_SERIAL, URLEncoder.encode(serial, UTF_8));
            params.put(PARAM_DEVICE_NAME, URLEncoder.encode(deviceName, UTF_8));
            params.put(PARAM_DEVICE_SIZE, URLEncoder.encode(deviceSize, UTF_8));

            if (!Check.isEmpty(operatorName)) {
                params.put(PARAM_OPERATOR_NAME, URLEncoder.encode(operatorName, UTF_8));
            }

            StringBuilder sb = new StringBuilder(BASE_URL);
            // The first parameter is preceded by '?' and each later one by '&'.
            char sep = '?';
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = '&';
            }

            return sb.toString();
        }

        @Override
        public String toString() {
            return ("ConnectRequest[" + protocolVersion + "/" + serial + "/" + deviceName + "/" + deviceSize + "]");
        }

    }

    /**
     * Tells the peer which local port this server listens on and where the start came from.
     */
    public static class StartRequest {

        public final static String BASE_URL = "/start";
        public static final String PARAM_PORT = "port";
        public static final String PARAM_FROM_WHERE = "fromWhere";

        public final int port;
        public final String fromWhere;

        public StartRequest(int port, String fromWhere) {
            this.port = port;
            this.fromWhere = fromWhere;
        }

        /**
         * The port is required and must parse as an int; fromWhere is optional and stays null when
         * absent.
         */
        public StartRequest(Map<String, String> params) throws InvalidRequestException {
            String s = params.get(PARAM_PORT);
            if (Check.isEmpty(s)) {
                throw new InvalidRequestException("missing parameter " + PARAM_PORT);
            }
            try {
                port = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new InvalidRequestException("Invalid port number: " + s);
            }

            fromWhere = params.get(PARAM_FROM_WHERE);
        }

        /**
         * Port 11419 with fromWhere "menu" gives "/start?port=11419&fromWhere=menu"; a null
         * fromWhere goes through String.valueOf and is sent as the text "null".
         */
        public String asRequestString() {
            StringBuilder sb = new StringBuilder(BASE_URL);
            sb.append("?")
                    .append(PARAM_PORT).append("=").append(port)
                    .append("&")
                    .append(PARAM_FROM_WHERE).append("=").append(URLEncoder.encode(String.valueOf(fromWhere), StandardCharsets.UTF_8))
            ;
            return sb.toString();
        }

        @Override
        public String toString() {
            return ("StartRequest[port=" + port + "]");
        }

    }

    /**
     * isActive is true only for STARTED and SERVING.
     */
    public enum ServiceState {
        NULL,
        NO_SERVICE,
        STARTING,
        STARTED,
        SERVING;

        public boolean isActive() {
            return (this == STARTED || this == SERVING);
        }

    }

    public enum KDS2X_ConnectResponse {
        PENDING,
        ALLOWED,
        DISALLOWED
    }


    /**
     * Callbacks run on whichever thread triggers them: the caller of startServer or stopServer,
     * the start-notifier thread, or a NanoHTTPD request thread.
     */
    public interface StateChangeListener extends EventListener {

        void stateChanged(Object source, ServiceState serviceState);

        /**
         * why is null for purely informational reports.
         */
        void report(String info, Throwable why);

        void disconnected(String why);
    }

    /**
     * Last state passed to setServiceState; getServiceState does not read it and works from the
     * server field instead.
     */
    private ServiceState serviceState = ServiceState.NO_SERVICE;

    protected final StateChangeListener stateChangeListener;

    private final String mySerialNumber;

    /**
     * Non-null from a successful start() until stopServer; the notifier thread reads it without
     * the lock, so it copies it into a local before use.
     */
    private Server server;

    private KDX2S_Api kdx2sApi;

    public void setKdx2sApi(KDX2S_Api service) {
        this.kdx2sApi = service;
    }

    /**
     * A null server gives NO_SERVICE, a live one SERVING, and one that exists but is not alive
     * STARTED.
     */
    public ServiceState getServiceState() {
        if (server == null) {
            return ServiceState.NO_SERVICE;
        } else if (server.isAlive()) {
            return ServiceState.SERVING;
        } else {
            return ServiceState.STARTED;
        }
    }

    /**
     * Synchronized together with stopServer so that a start and a stop cannot interleave; a second
     * start while a server exists throws IllegalStateException.
     */
    public synchronized void startServer(String ipAddress, int port, String kdxipAddress, int kdxport, String fromWhere) throws IOException {

        if (server != null) {
            throw new IllegalStateException("Server already started");
        }

        setServiceState(ServiceState.STARTING);
        Server tmp = new Server(ipAddress, port, kdxipAddress);
        // If start() throws IOException, server is never assigned and stays null, so startServer
        // can be called again; the state is left at STARTING.
        tmp.start();
        server = tmp;

        // Reports the current state, still STARTING, a second time, whether or not it changed
        // since setServiceState.
        if (stateChangeListener != null) {
            stateChangeListener.stateChanged(this, serviceState);
        }

        StartRequest startreq = new StartRequest(port, fromWhere);

        URL startUrl = new URL("http://"+kdxipAddress+":"+kdxport + startreq.asRequestString());
        // The constructor starts its own thread, so the object does not need to be kept.
        new TellKdxchangeStarted(startUrl);
    }

    /**
     * Sends the /start request to the peer on a background thread and leaves the server SERVING or
     * stopped.
     */
    class TellKdxchangeStarted implements Runnable {

        private final URL startUrl;

        TellKdxchangeStarted(URL url) {
            // startUrl is assigned before the thread starts, so run always sees it.
            this.startUrl = url;
            new Thread(this).start();
        }

        @Override
        public void run() {

            // The loop ends as soon as the request is accepted, the server field has been cleared,
            // the server reports alive, or 10000 ms have passed since the first pass.
            long started = System.currentTimeMillis();
            long elapsed;

            boolean accepted;
            Server s;
            do {
                elapsed = System.currentTimeMillis() - started;
                accepted = startRequestAccepted();
                s = server;
            } while (!accepted && s != null && !s.isAlive() && elapsed < 10000);

        }

        /**
         * Only opening the response stream counts, and the body is not read; any IOException, such
         * as a refused connection or an HTTP error status from the URL connection, counts as
         * failure.
         */
        private boolean startRequestAccepted() {
            boolean success = false;

            // Reading the field once into a local means that a concurrent stopServer setting it to
            // null cannot cause a NullPointerException between the two checks.
            Server s = server;
            if (s == null || !s.isAlive()) {
                // The server is gone or its accept thread is no longer running
                setServiceState(ServiceState.NO_SERVICE);
                return false;
            }


            // The outcome is decided in finally, so any other exception also arrives with success
            // false and stops the server before it propagates.
            InputStream is = null;
            try {
                URLConnection urlConnection = startUrl.openConnection();
                is = urlConnection.getInputStream();

                success = true;
            } catch (IOException e) {
                if (stateChangeListener != null) {
                    stateChangeListener.report(startUrl.toString(), e);
                }
                Log.e(TAG,"startRequestAccepted",e);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException ignore) { }
                }
                if (success) {
                    setServiceState(ServiceState.SERVING);
                } else {
                    // Failure stops the server, which clears the field and ends the retry loop in
                    // run.
                    stopServer();
                }

            }

            return success;
        }
    }

    /**
     * Notifies only on a real change, so stopping an already stopped server sends no second
     * NO_SERVICE; it is not synchronized and is also called from the notifier thread.
     */
    private void setServiceState(ServiceState newState) {
        boolean changed = (newState != serviceState);
        serviceState = newState;
        if (changed && stateChangeListener != null) {
            stateChangeListener.stateChanged(this, serviceState);
        }
    }


    /**
     * Can be called repeatedly: with no server it only sets NO_SERVICE, which setServiceState
     * ignores when unchanged; it also runs on a request thread when the peer sends /disconnect.
     */
    public synchronized void stopServer() {
        Log.i(TAG,"stopServer");
        try {
            if (server != null) {
                try {
                    // Queued downloads are handed off for deletion first; the inner finally still
                    // stops the server and clears the field if that throws.
                    server.deleteFiles();
                }
                finally {
                    server.stop();
                    server = null;
                }
            }
        } finally {

            // The outer finally makes sure the state reaches NO_SERVICE even when stopping throws.
            setServiceState(ServiceState.NO_SERVICE);
        }

    }

    /**
     * HTTP server bound to the given address and port; NanoHTTPD calls serve for every request.
     */
    class Server extends NanoHTTPD {

        /**
         * Requests are handled only when the "remote-addr" header equals this address; all others
         * get 401.
         */
        final String kdxchangeRemoteAddress;

        /**
         * Guarded by the Server's monitor: deleteFiles is synchronized, and the add in
         * createGetResponse locks the same instance.
         */
        private List<File> filesToDelete = new ArrayList<>();

        public Server(String ipAddress, int port, String kdxchangeRemoteAddress) {
            super(ipAddress, port);
            this.kdxchangeRemoteAddress = kdxchangeRemoteAddress;
            if (stateChangeListener != null) {
                stateChangeListener.report("Serving " + ipAddress + ": " + port + " serial="+mySerialNumber, null);
            }
        }

        /**
         * Swaps the list out under the lock and deletes the files on a separate thread, so the
         * request is not slowed; the result of File.delete is ignored.
         */
        private synchronized void deleteFiles() {
            final List<File> copy = new ArrayList<>(filesToDelete);
            filesToDelete.clear();
            if (!copy.isEmpty()) {
                new Thread() {
                    @Override
                    public void run() {
                        for (File f : copy) {
                            f.delete();
                        }
                    }
                }.start();
            }
        }

        @Override
        public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
            // Runs before any checks, so even a rejected request clears the files queued by the
            // previous download.
            deleteFiles();
            NanoHTTPD.Response result = null;

            Map<String, String> headers = session.getHeaders();
            String remoteAddr = headers.get("remote-addr");

            if (stateChangeListener != null) {
                stateChangeListener.report("Request from " + remoteAddr + ": " + session.getUri(), null);
            }

            // Two gates, checked in order: the peer address, then a "serial" parameter equal to
            // mySerialNumber.
            if (kdxchangeRemoteAddress.equals(remoteAddr)) {

                Map<String, String> params = session.getParms();
                String serial = params.get(ConnectRequest.PARAM_SERIAL);
                // A missing serial compares unequal too, and gives 400 "Invalid serial: null".
                if (!mySerialNumber.equals(serial)) {
                    result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, MIME_PLAINTEXT,"Invalid serial: " + serial);

                } else {
                    NanoHTTPD.Method method = session.getMethod();
                    long started = System.currentTimeMillis();
                    // GET goes to handleGet and PUT or POST to handlePost; DELETE, HEAD and
                    // OPTIONS get 405, and any other method gets 400.
                    switch (method) {
                        case DELETE:
                        case HEAD:
                        case OPTIONS:
                            result= notAllowed(method);
                            break;

                        case GET:
                            result = handleGet(session);
                            break;

                        case PUT:
                        case POST:
                            result = handlePost(session);
                            break;


                        default:
                            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, MIME_PLAINTEXT,"Unknown method: " + method.name());
                            break;

                    }
                    // The time reported covers only the handler, not the checks above.
                    long timeTaken = System.currentTimeMillis() - started;
                    if (stateChangeListener != null) {
                        stateChangeListener.report("time to service = " + timeTaken + " ms",null);
                    }
                }

            } else {
                result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Request not from " + kdxchangeRemoteAddress);
            }

            // A handler that returns null, such as handlePostWork when no branch answers, is
            // turned into a 500 naming the URI.
            if (result == null) {
                result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Failed to handle: " + session.getUri());
            }


            // Only replies that are not OK are reported, so successful requests add no extra
            // report.
            if (stateChangeListener != null && !NanoHTTPD.Response.Status.OK.equals(result.getStatus())) {
                stateChangeListener.report("result=" + result.getStatus(), null);
            }

            return result;
        }

        /**
         * Only the /post/work prefix is served; any other path gets 404 with the URI as the body.
         */
        private NanoHTTPD.Response handlePost(NanoHTTPD.IHTTPSession session) {
            NanoHTTPD.Response result;

            String uri = session.getUri();

            String cmd = uri;
            if (!cmd.endsWith("/")) {
                cmd += "/"; // so that it matches the command prefixes, which all end in '/'
            }

            if (cmd.startsWith(POST_WORK)) {
                result = handlePostWork(session);
            }
            else {
                result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, uri);
            }

            return result;
        }

        /**
         * Handle the request POST:/post/work
         * There may be 0 or 1 files.
         * <p/>
         * If a file is present then attempt to import it, otherwise import
         * the JSON in the 'workpackage' parameter.
         *
         * @param session
         * @return the NanoHTTPD.Response
         */
        private NanoHTTPD.Response handlePostWork(NanoHTTPD.IHTTPSession session) {
            // parseBody fills this map with one entry per uploaded file, the value being the
            // file's path; a ResponseException thrown by it keeps its own status in the reply.
            Map<String,String> files = new HashMap<>();
            try {
                session.parseBody(files);
                switch (files.size()) {
                    case 0:
                        String workPackage_s = session.getParms().get("workpackage");
                        if (workPackage_s == null) {
                            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT,
                                    "No files and no 'workpackage'");
                        }
                        return importWorkpackageJson(session, "workpackage", workPackage_s);

                    case 1:
                        File file;
                        String fileName;
                        // The map has exactly one entry here, so the loop returns on its first
                        // pass; the key is passed on as fileName and the value is opened as the
                        // file.
                        for (Iterator<String> iter = files.keySet().iterator(); iter.hasNext(); ) {
                            fileName = iter.next();
                            file = new File(files.get(fileName));
                            return importWorkPackageFile(session, fileName, file);
                        }
                        break;

                    default:
                        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT,
                                "Only 1 file supported");
                }

                // Reached only when the single-file case falls through; serve turns this null into
                // a 500.
                return null;
            } catch (IOException ioe) {
                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT,
                        "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (NanoHTTPD.ResponseException re) {
                return new NanoHTTPD.Response(re.getStatus(), NanoHTTPD.MIME_PLAINTEXT, re.getMessage());
            }
        }

        /**
         * importData signals failure with a null databaseTrial: two errors "a" and "b" give the
         * body "Errors: 2\na\nb", and no errors gives "Unspecified error".
         */
        private NanoHTTPD.Response importWorkPackageFile(NanoHTTPD.IHTTPSession session,
                                                         String fileName,
                                                         File file) throws IOException {
            try {
                WorkPackage workPackage = kdx2sApi.importData(fileName, file);

                if (workPackage.databaseTrial == null) {
                    StringBuilder error = new StringBuilder();
                    if (workPackage.errors.isEmpty()) {
                        error.append("Unspecified error");
                    }
                    else {
                        error.append("Errors: ").append(workPackage.errors.size());
                        for (String e : workPackage.errors) {
                            error.append('\n').append(e);
                        }
                    }
                    return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                            error.toString());
                }

                // On success the reply is the API's empty response with the imported trial's
                // TrialInfo added to its trialInfos list.
                KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
                TrialInfo trialInfo = kdx2sApi.getTrialInfoFor(workPackage.databaseTrial.getTrialId());
                ksr.trialInfos.add(trialInfo);

                return jsonResult(session, ksr);

            } catch (PackageImportException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("Import Error: " + fileName);

                e.printStackTrace(pw);

                pw.close();
                return new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, sw.toString());
            }
        }

        /**
         * Rejects an empty string, parses the JSON into a WorkPackage, lets the API import it, and
         * then picks the reply from the first non-null field among trialInfo, traits and tags;
         * with none of them the reply is 500 "Invalid request".
         */
        private NanoHTTPD.Response importWorkpackageJson(NanoHTTPD.IHTTPSession session,
                                                         String fieldName,
                                                         String json) throws IOException {
            try {

                if (json.isEmpty()) {
                    throw new PackageImportException("Empty JSON");
                }

                Gson gson = createGson(session);
                // A JsonSyntaxException from this parse is answered with 500 "Invalid workpackage:
                // " and the parser's message.
                WorkPackage workPackage = gson.fromJson(json, WorkPackage.class);
                // The import is expected to fill databaseTrial, errors and warnings on the same
                // object, and the checks below read them.
                kdx2sApi.importWorkPackage(workPackage);

                KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();

                if (workPackage.trialInfo != null) {
                    // A trial import fails on a null databaseTrial, while traits and tags fail on
                    // a non-empty errors list; errors ["a","b"] give "Errors Importing
                    // Triala\nb\n".
                    if (workPackage.databaseTrial == null) {
                        StringBuilder builder = new StringBuilder("Errors Importing Trial");
                        for (String err : workPackage.errors) {
                            builder.append(err).append("\n");
                        }
                        return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, builder.toString());
                    }

                    TrialInfo trialInfo = kdx2sApi.getTrialInfoFor(workPackage.databaseTrial.getTrialId());
                    // Replaces the response's list with a fixed-size one holding the single
                    // imported trial.
                    ksr.trialInfos = Arrays.asList(trialInfo);

                    // Warnings are copied only when there are some, so otherwise the value from
                    // createEmptyResponse is left in place.
                    if (!workPackage.warnings.isEmpty()) {
                        ksr.warnings = workPackage.warnings;
                    }

                    return jsonResult(session, ksr);
                }
                else if (workPackage.traits != null) {
                    if (!workPackage.errors.isEmpty()) {
                        StringBuilder builder = new StringBuilder("Errors Importing Traits");
                        for (String e : workPackage.errors) {
                            builder.append(e).append("\n");
                        }
                        return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, builder.toString());
                    }

                    if (!workPackage.warnings.isEmpty()) {
                        ksr.warnings = workPackage.warnings;
                    }
                    return jsonResult(session, ksr);
                }
                else if (workPackage.tags != null) {
                    if (!workPackage.errors.isEmpty()) {
                        StringBuilder builder = new StringBuilder("Errors Importing Tags");
                        for (String e : workPackage.errors) {
                            builder.append(e).append("\n");
                        }
                        return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, builder.toString());
                    }

                    if (!workPackage.warnings.isEmpty()) {
                        ksr.warnings = workPackage.warnings;
                    }
                    return jsonResult(session, ksr);
                }
                return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Invalid request");


            } catch (JsonSyntaxException e) {
                Log.e(TAG,"importWorkpackageJson",e);
                return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Invalid workpackage: " + e.getMessage());
            } catch (PackageImportException e) {
                Log.w(TAG,"importWorkpackageJson",e);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println("Import Error: " + e.getMessage());

                e.printStackTrace(pw);

                pw.close();
                return new NanoHTTPD.Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, sw.toString());
            }
        }

        /**
         * Any IOException, including "Invalid id" and "No valid ids" from collectIds, becomes a
         * 500 carrying its message: "/delete/trials/?id=x" gives "Invalid id: x".
         */
        private NanoHTTPD.Response handleGet(NanoHTTPD.IHTTPSession session) {
            NanoHTTPD.Response result;
            try {
                result = createGetResponse(session);
            } catch (IOException e) {
                result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }

            return result;
        }


        /**
         * @param session
         * @return the ServerResponse
         * @throws IOException
         */
        private NanoHTTPD.Response createGetResponse(NanoHTTPD.IHTTPSession session) throws IOException {

            // Matches the URI, with '/' appended, against each command prefix in turn; the first
            // match wins, and an unknown path gets 404.
            NanoHTTPD.Response result;

            String uri = session.getUri();

            String cmd = uri;
            if (!cmd.endsWith("/")) {
                cmd += "/"; // so that it matches the command prefixes, which all end in '/'
            }

            if (cmd.startsWith(GET_TRIALS)) {
                // Only the trials listing accepts no ids and passes an empty array; the delete
                // commands throw when no id is given.
                result = jsonResult(session, kdx2sApi.getTrialInfos(collectIds(session,true)));
            }
            else if (cmd.startsWith(DELETE_TRIALS)) {
                result = jsonResult(session, kdx2sApi.deleteTrials(collectIds(session)));
            }
            else if (cmd.startsWith(GET_TRAITS)) {
                result = jsonResult(session, kdx2sApi.getTraits());
            }
            else if (cmd.startsWith(DELETE_TRAITS)) {
                result = jsonResult(session, kdx2sApi.deleteTraits(collectIds(session)));
            }
            else if (cmd.startsWith(GET_TAGS)) {
                result = jsonResult(session, kdx2sApi.getTags());
            }
            else if (cmd.startsWith(DELETE_TAGS)) {
                result = jsonResult(session, kdx2sApi.deleteTags(collectIds(session)));
            }
            else if (cmd.startsWith(GET_LOCKDOWN)) {
                // Builds the same pretty-printed JSON reply that jsonResult would, after setting
                // lockdownMode on it.
                KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
                ksr.lockdownMode = kdx2sApi.getLockdownMode();
                String json = createGson(session).toJson(ksr);
                result = new NanoHTTPD.Response(Status.OK, MIME_JSON, json);
            }
            else if (cmd.startsWith(SET_LOCKDOWN)) {
                // "UNLOCK" in any case clears lockdown by passing null; exactly four ASCII digits,
                // such as "0427", set it; anything else, including a missing code, gets 400.
                String code = session.getParms().get("code");
                if ("UNLOCK".equalsIgnoreCase(code)) {
                    kdx2sApi.setLockdownMode(null);
                    result = new NanoHTTPD.Response(Status.OK, NanoHTTPD.MIME_PLAINTEXT, "Unlocked");
                }
                else {
                    if (code != null && code.matches("^[0-9]{4}$")) {
                        try {
                            kdx2sApi.setLockdownMode(code);
                            result = new NanoHTTPD.Response(Status.OK, NanoHTTPD.MIME_PLAINTEXT, "Locked");
                        } catch (IllegalArgumentException e) {
                            // The API can still refuse a well-formed code, and its
                            // IllegalArgumentException message becomes the 400 body.
                            result = new NanoHTTPD.Response(Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
                        }
                    }
                    else {
                        result = new NanoHTTPD.Response(Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "Code must be 4 digits");
                    }
                }

            }
            else if (cmd.startsWith(GET_TRIAL_DATA)) {
                int[] ids = collectIds(session);
                if (ids == null || ids.length == 0) {
                    return new NanoHTTPD.Response(Status.BAD_REQUEST, MIME_PLAINTEXT, "No id provided");
                }

                // Only the first id is used; any further ids are ignored.
                int trialId = ids[0];

                try {

                    File file = kdx2sApi.getTrialCollectionDetails(trialId);
                    if (file == null) {
                        return new NanoHTTPD.Response(Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Failed to get trial details file");
                    }

                    // Add to list to be deleted when we next get a request
                    synchronized (this) {
                        // The file stays on disk while this response streams it and is deleted
                        // when the next request arrives or when the server stops.
                        filesToDelete.add(file);
                    }

                    if (stateChangeListener != null) {
                        stateChangeListener.report("file="+file.getPath(),null);
                    }

                    // Sent as application/zip with Content-Length taken from file.length(); a
                    // FileNotFoundException when opening it gives 404.
                    result = new NanoHTTPD.Response(Status.OK, "application/zip", new FileInputStream(file));
                    result.addHeader("Content-Length", String.valueOf(file.length()));
                }
                catch (FileNotFoundException e) {
                    return new NanoHTTPD.Response(Status.NOT_FOUND, MIME_PLAINTEXT, e.getMessage());
                }
            }
            else if (cmd.startsWith(DISCONNECT)) { // notification
                // why is null when the parameter is absent and is passed to the listener
                // unchanged.
                String why = session.getParms().get(PARAM_WHY);

                KdsmartServerResponse ksr = kdx2sApi.createEmptyResponse();
                // The reply is built before stopServer, which runs on this request thread and
                // closes the server that is serving it.
                result = jsonResult(session, ksr);

                if (stateChangeListener != null) {
                    stateChangeListener.disconnected(why);
                }
                stopServer();
            }
            else {
                result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.NOT_FOUND, MIME_PLAINTEXT, uri);
            }

            return result;
        }

        /**
         * With a raw query string, every "id=" token is decoded and parsed in order, with repeats
         * kept: "id=3&id=7&serial=S" gives [3,7]. Without one, only the single "id" from getParms
         * is read. A value that does not parse, such as "" or " 5", throws IOException.
         */
        private int[] collectIds(NanoHTTPD.IHTTPSession session, boolean noneIsOk) throws IOException {
            List<Integer> idlist = new ArrayList<>();

            String queryParameterString = session.getQueryParameterString();
            if (queryParameterString == null || queryParameterString.isEmpty()) {
                Map<String, String> params = session.getParms();
                String id_s = params.get("id");
                if (id_s != null && !id_s.isEmpty()) {
                    try {
                        idlist.add(Integer.parseInt(id_s));
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid id: " + id_s);
                    }
                }
            }
            else {
                StringTokenizer st = new StringTokenizer(queryParameterString, "&");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int sep = token.indexOf('=');
                    if (sep >= 0) {
                        // Names are trimmed but values are not, so "id= 5" fails to parse.
                        String name = decodePercent(token.substring(0, sep)).trim();
                        String value = decodePercent(token.substring(sep+1));
                        if ("id".equals(name)) {
                            try {
                                idlist.add(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                throw new IOException("Invalid id: " + value);
                            }
                        }
                    } else {
                        String name = decodePercent(token).trim();
                        String value = "";
                    }
                }
            }

            int[] result;
            // An empty list gives an empty array when noneIsOk is set, and otherwise the
            // IOException "No valid ids".
            if (idlist.isEmpty()) {
                if (noneIsOk) {
                    result = new int[]{};
                }
                else {
                    throw new IOException("No valid ids");
                }
            }
            else {
                int n = idlist.size();
                result = new int[n];
                // Fills the array from index n-1 down to 0, keeping the list's order.
                while (--n >= 0) {
                    result[n] = idlist.get(n);
                }
            }
            return result;
        }

        /**
         * Form used by every command except the trials listing, so at least one id is required.
         */
        private int[] collectIds(NanoHTTPD.IHTTPSession session) throws IOException {
            return collectIds(session, false);
        }

        /**
         * Always status 200 with pretty-printed JSON, so errors must be reported before calling
         * it.
         */
        private NanoHTTPD.Response jsonResult(NanoHTTPD.IHTTPSession session, KdsmartServerResponse ksr) {
            Gson gson = createGson(session);
            String json = gson.toJson(ksr);
            return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, MIME_JSON, json);

        }

        public Gson createGson(NanoHTTPD.IHTTPSession session) {
            // Passes the request's optional "gsonDateFormat" parameter, null when absent, to
            // JsonUtil.newGsonBuilder, so each caller can choose how dates are written.
            return JsonUtil.newGsonBuilder(session.getParms().get("gsonDateFormat")).setPrettyPrinting().create();
        }

        /**
         * Answers 405, naming the refused method in the plain-text body.
         */
        private NanoHTTPD.Response notAllowed(NanoHTTPD.Method m) {
            NanoHTTPD.Response result;
            result = new NanoHTTPD.Response(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method Not Allowed: "+m.name());
            return result;
        }
    }


}
