package b4j.udxlog_win;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Stand-in for HttpUtils2's HttpJob, a library that no registry serves. The request goes out at the
// next turn of the loop (so a later _download replaces an earlier one and a timeout set afterwards
// counts), runs on a worker thread, keeps the response in memory, and raises JobDone(job) on the
// target's BA. System property httpjob.redirect ("host=127.0.0.1:port,..."): a request for a listed
// host goes over plain http to that address, path and query unchanged.
public class httpjob {
    public String _jobname = "";
    public boolean _success = false;
    public String _errormessage = "";
    private Object target;
    private String method, link;
    private byte[] body, response;
    private String contentType;
    private boolean pending;
    private final Request request = new Request();

    public static class _multipartfiledata {
        public String Dir, FileName, KeyName, ContentType;

        public void Initialize() {
        }

        /**
         * This always gives true, even before Initialize is called, whereas a B4X type gives false
         * until Initialize has been called on it.
         */
        public boolean IsInitialized() {
            return true;
        }
    }

    public static class Request {
        private int timeout = 30000;

        public void setTimeout(long ms) {
            timeout = (int) ms;
        }
    }

    public String _initialize(BA ba, String name, Object target) {
        _jobname = name;
        this.target = target;
        _success = false;
        _errormessage = "";
        return "";
    }

    public Request _getrequest() {
        return request;
    }

    public String _download(String url) {
        send("GET", url, null, null);
        return "";
    }

    public String _postmultipart(String url, Map nameValues, List files) throws Exception {
        String b = "---------------------------" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; nameValues != null && i < nameValues.getSize(); i++)
            write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + BA.ObjectToString(nameValues.GetKeyAt(i))
                    + "\"\r\n\r\n" + BA.ObjectToString(nameValues.GetValueAt(i)) + "\r\n");
        for (int i = 0; files != null && i < files.getSize(); i++) {
            _multipartfiledata fd = (_multipartfiledata) files.Get(i);
            write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fd.KeyName + "\"; filename=\""
                    + fd.FileName + "\"\r\nContent-Type: " + fd.ContentType + "\r\n\r\n");
            try (InputStream in = (InputStream) Common.File.OpenInput(fd.Dir, fd.FileName).getObject()) {
                in.transferTo(out);
            }
            write(out, "\r\n");
        }
        write(out, "--" + b + "--\r\n");
        send("POST", url, out.toByteArray(), "multipart/form-data; boundary=" + b);
        return "";
    }

    private static void write(OutputStream out, String s) throws java.io.IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    // the last request given before the next turn of the loop is the one sent
    private void send(String method, String url, byte[] body, String contentType) {
        this.method = method;
        this.link = url;
        this.body = body;
        this.contentType = contentType;
        if (pending) return;
        pending = true;
        BA.runOnLoop(() -> {
            pending = false;
            String m = this.method, u = this.link, ct = this.contentType;
            byte[] data = this.body;
            int timeout = request.timeout;
            BA tba = BA.of(target);
            Thread t = new Thread(() -> {
                run(m, u, data, ct, timeout);
                tba.postEvent(this, "JobDone", this);
            }, "httpjob");
            t.setDaemon(true);
            t.start();
        });
    }

    private void run(String m, String u, byte[] data, String ct, int timeout) {
        try {
            HttpURLConnection c = (HttpURLConnection) redirect(new URL(u)).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod(m);
            if (data != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ct);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(data);
                }
            }
            int code = c.getResponseCode();
            _success = code >= 200 && code < 300;
            InputStream in = _success ? c.getInputStream() : c.getErrorStream();
            response = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) in.close();
            _errormessage = _success ? "" : "HTTP " + code + " " + c.getResponseMessage() + " " + new String(response, StandardCharsets.UTF_8);
            c.disconnect();
        } catch (Exception e) {
            _success = false;
            _errormessage = e.toString();
        }
    }

    private static URL redirect(URL url) throws Exception {
        for (String entry : System.getProperty("httpjob.redirect", "").split(",")) {
            String[] kv = entry.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(url.getHost()))
                return new URL("http://" + kv[1].trim() + url.getFile());
        }
        return url;
    }

    public String _getstring() {
        return new String(response, StandardCharsets.UTF_8);
    }

    public File.InputStreamWrapper _getinputstream() {
        File.InputStreamWrapper w = new File.InputStreamWrapper();
        w.setObject(new ByteArrayInputStream(response));
        return w;
    }

    public String _release() {
        response = null;
        return "";
    }
}
