package cz.valrono.smsticketgate;

import android.os.Build;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Klient na POST data pro SMS Ticket GATE API.
 */
public class HttpClient {

    private HttpURLConnection connection;
    private byte[] responseBytes;
    private String errorText = "";

    /**
     * Ukonci spojeni.
     */
    public void disconnect() {
        // Does nothing before the first request.
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Vrati payload ze serveru.
     *
     * @return telo odpovedi
     */
    public String getResponseBody() {
        // Decoded with the platform default charset, which is UTF-8 on Android.
        return new String(responseBytes);
    }

    /**
     * Vrati posledni text chyby.
     *
     * @return posledni text chyby
     */
    public String getError() {
        return errorText;
    }

    /**
     * Odesle HTTP request (POST, nebo GET pokud jsonData je null).
     *
     * @param fullUrl            cela URL adresa
     * @param jsonData           ma byt null pri HTTP GET request. Telo pri HTTP POST.
     * @return HTTP status kod odpovedi.
     */
    public int post(String fullUrl, String jsonData) {

        // -1 is returned when an exception comes before the status is read. The exception text is
        // kept in errorText.
        int status = -1;
        // Nothing of an earlier request is left for this one.
        responseBytes = new byte[0];
        errorText = "";
        try {

            URL url = new URL(fullUrl);
            // HTTPS connections use TlsSocketFactory instead of the default socket factory.
            if (fullUrl.startsWith("https:")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(new TlsSocketFactory());
                connection = conn;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", "Apache-HttpClient (" + Build.MODEL + ";SMS Ticket Gate; Android " + Build.VERSION.RELEASE + ")");
            connection.setRequestProperty("Content-Type", "application/json");

            if (jsonData != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is fully written and closed before getResponseCode sends the request.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                try {
                    writer.write(jsonData);
                    writer.flush();
                } finally {
                    writer.close();
                    os.close();
                }
            } else {
                connection.setDoOutput(false);
            }

            status = connection.getResponseCode();
            InputStream inputStream;
            // Pri chybovem stavu se cte chybovy stream.
            if (status < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }

            // Nacteni tela odpovedi.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            // The whole body is read into memory in 1024-byte chunks. An error status may come
            // without a body.
            while (inputStream != null && (nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            responseBytes = buffer.toByteArray();

        } catch (Exception ex) {
            errorText = ex.toString();
        }

        return status;
    }
}
