/*
 * Sends text to an online translation service and fetches related data over HTTP, keeping input,
 * output and counters in static fields shared with TranslateThread. translate stores the request,
 * posts it, and reads and cleans the reply into result. It then starts a new TranslateThread,
 * which reads sourceText, sourceLang, targetLang and result to build a second request through
 * download, and puts the parsed rows into results. A new translate call made while an earlier
 * thread still runs replaces the values that thread reads. download is a general GET helper that
 * follows redirects and returns the body, or null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Translator {


    public static String sourceText;
    public static String sourceLang;
    public static String targetLang;
    public static String result;
    /**
     * Running total of response bytes read by translate and download, error bodies included; never
     * reset here.
     */
    public static int bytesRead = 0;
    /**
     * Running total of input length plus result length across translate calls.
     */
    public static int charCount = 0;
    /**
     * Filled by TranslateThread with String[4] rows and cleared at the start of each run.
     */
    public static Vector results = new Vector();
    /**
     * Replaced on every translate call; the earlier thread is not stopped.
     */
    public static Thread worker;
    /**
     * Set to 1 once a reply has come from the network; the status loop then opens its socket.
     */
    public static int networkState = 0;



    /**
     * Blocks the calling thread until the reply arrives or fails. On any exception, result holds
     * the exception text instead of a translation, and the follow-up thread is still started.
     */
    public static void translate(String str, String source, String target) {
        sourceText = str;
        sourceLang = source;
        targetLang = target;
        try {
            charCount += str.length();

            result = "";
            StringBuffer buf;
            
            {
                HttpConnection conn;

                String encodedText;
                // Only a "uk" source gets the letter swap, to U+0456 and U+0406; every source is
                // then URL-encoded for the form body.
                if (source.equals("uk")) {
                    // Replace Latin i/I with Ukrainian letters
                    buf = new StringBuffer(str);
                    for (int i = 0; i < buf.length(); i++) {
                        if (buf.charAt(i) == 'i')
                            buf.setCharAt(i, '\u0456');
                        if (buf.charAt(i) == 'I')
                            buf.setCharAt(i, '\u0406');
                    }
                    encodedText =  UrlEncoder.encode(buf.toString());
                } else {
                    encodedText = UrlEncoder.encode(str);
                }

                // READ_WRITE is needed because the body is written before the response is read;
                // the third argument asks for timeout exceptions.
                conn = (HttpConnection)Connector.open("http://translate.google.ru/translate_a/t", Connector.READ_WRITE, true);

                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Host", "translate.google.ru");
                conn.setRequestProperty("User-Agent", "Opera/9.64");
                conn.setRequestProperty("Referer", "translate.google.ru");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Proxy-Connection", "close");
                conn.setRequestProperty("Connection", "Keep-Alive");
                
                OutputStream os = conn.openOutputStream();
                // getBytes uses the default encoding, which works here because UrlEncoder output
                // is plain ASCII.
                String body = "sl="+source+"&tl="+target+"&client=t&text="+encodedText;
                os.write(body.getBytes());
                os.close();

                // Only 200 is read; any other code closes the connection and throws into the catch
                // below.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpConnection.HTTP_OK) {
                    InputStream is = conn.openInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int ch;
                    // The body is buffered in full before being decoded as UTF-8, so multi-byte
                    // characters are never split between reads.
                    while ((ch=is.read()) >= 0) {
                        baos.write(ch);
                    }
                    baos.flush();
                    is.close();
                    conn.close();
                    bytesRead += baos.size();
                    result = StringUtil.decode(baos.toByteArray(), "UTF-8");
                    result = StringUtil.cleanResponse(result);

                    // A Chinese source with a Russian or Ukrainian target gets an extra pass
                    // through StringUtil.fixChineseResult.
                    if (source.equals("zh-CN") && target.equals("ru")) {
                        result = StringUtil.fixChineseResult(result);
                    }

                    if (source.equals("zh-CN") && target.equals("uk")) {
                        result = StringUtil.fixChineseResult(result);
                    }
                } else {
                    conn.close();
                    throw new IOException("Invalid ResponseCode " + responseCode);
                }
            }
            // Reached only on success, so a failed call adds just the input length.
            charCount += result.length();
        } catch (Exception e) {
            result = e.toString();
            System.out.println(e.toString());
        }
        // Started only after result is set, so the thread sees this call's translation or error
        // text.
        worker = null;
        worker = new TranslateThread();
        worker.start();
    }

    /**
     * GETs str and returns the body bytes, or null on any failure. Headers depend on which host
     * the URL contains; lang is sent as Accept-Language except for one host, which always gets
     * "en".
     */
    public static byte[] download(String str, String lang) {
        byte[] b = null;
        try {
            HttpConnection conn = (HttpConnection)Connector.open(str);
            conn.setRequestMethod(HttpConnection.GET);
            if (str.indexOf("worldweatheronline.com") != -1) {
                conn.setRequestProperty("Accept-Language", lang);
            } else if (str.indexOf("www.emsc-csem.org") !=-1) {
                conn.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 6.1; U; en) Presto/2.8.131 Version/11.10");
                conn.setRequestProperty("Accept-Language", "en");
                conn.setRequestProperty("Cache-Control", "no-cache");
            } else
            {
                    conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
                    conn.setRequestProperty("Accept-Language", lang);
            }
            int responseCode = conn.getResponseCode();
            System.out.println("__url " + str);
            System.out.println("__resp code " + responseCode);
            // A 301 or 302 closes this connection and recurses with the Location header as the new
            // URL, a path being put after this URL's host, once per hop.
            if (responseCode == HttpConnection.HTTP_MOVED_TEMP
                || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                String location = conn.getHeaderField("Location");
                if (location.startsWith("/")) {
                    location = str.substring(0, str.indexOf('/', str.indexOf("//") + 2)) + location;
                }
                conn.close();
                System.out.println(location);
                return download(location, lang);
            } else if (responseCode == HttpConnection.HTTP_OK) {
                InputStream is = conn.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                while ((ch=is.read()) >= 0) {
                    baos.write(ch);
                }
                baos.flush();
                b = baos.toByteArray();
                is.close();
                bytesRead += b.length;
                conn.close();
                // An empty 200 body counts as failure and ends in the catch, so the method returns
                // null.
                if (b.length == 0) {
                    throw new Exception("file not loaded");
                }
                return b;
            } else {
                // For any other code the error body is still read and counted in bytesRead before
                // the exception goes to the catch.
                InputStream is = conn.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                while ((ch=is.read()) >= 0) {
                    baos.write(ch);
                }
                baos.flush();
                b = baos.toByteArray();
                is.close();
                bytesRead += b.length;
                conn.close();
                throw new Exception("Invalid response code " + responseCode + " from url " + str);
            }
        } catch (Exception e) {
            // Retry with the port given explicitly
            if (e.toString().indexOf("port") != -1) {
                try {
                    int index;
                    String host, location, origin, portUrl;
                    host = str.substring(index = str.indexOf("http://") + 7, str.indexOf("/", index + 1));
                    portUrl = "http://" + host + ":80" + str.substring(host.length() + 7, str.length());
                    System.out.println(portUrl);
                    HttpConnection conn2 = (HttpConnection)Connector.open(portUrl);
                    conn2.setRequestMethod(HttpConnection.GET);
                    if (portUrl.indexOf("worldweatheronline.com") != -1) {
                        conn2.setRequestProperty("Accept-Language", lang);
                    } else if (portUrl.indexOf("www.emsc-csem.org") !=-1) {
                        conn2.setRequestProperty("User-Agent", "Opera/9.80 (Windows NT 6.1; U; en) Presto/2.8.131 Version/11.10");
                        conn2.setRequestProperty("Accept-Language", "en");
                        conn2.setRequestProperty("Cache-Control", "no-cache");
                    } else
                    {
                            conn2.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
                            conn2.setRequestProperty("Accept-Language", lang);
                    }

                    int responseCode2 = conn2.getResponseCode();
                    System.out.println("__url " + portUrl);
                    System.out.println("__resp code " + responseCode2);
                    if (responseCode2 == HttpConnection.HTTP_MOVED_TEMP
                        || responseCode2 == HttpConnection.HTTP_MOVED_PERM) {
                        location = conn2.getHeaderField("Location");
                        if (location.startsWith("/")) {
                            origin = portUrl.substring(0, portUrl.indexOf('/', portUrl.indexOf("//") + 2));
                            location = origin + location;
                        }
                        conn2.close();
                        System.out.println(location);
                        return download(location, lang);
                    } else if (responseCode2 == HttpConnection.HTTP_OK) {
                        InputStream is = conn2.openInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int ch;
                        while ((ch=is.read()) >= 0)
                            baos.write(ch);
                        baos.flush();
                        b = baos.toByteArray();
                        is.close();
                        bytesRead += b.length;
                        conn2.close();
                        if (b.length == 0) {
                            throw new Exception("file not loaded");
                        }
                        return b;
                    } else {
                        InputStream is = conn2.openInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int ch;
                        while ((ch=is.read()) >= 0) {
                            baos.write(ch);
                        }
                        baos.flush();
                        b = baos.toByteArray();
                        is.close();
                        bytesRead += b.length;
                        conn2.close();
                        throw new Exception("Invalid response code " + responseCode2 + " from url " + portUrl);
                    }
                } catch(Exception ex) {
                    // Failures of the retry are printed here, and control falls through to return
                    // null.
                    System.out.println("__get file " + ex.toString());
                    String string = "__get file " + ex.toString() + " ";
                    try {
                        string = string + StringUtil.decode(b, "UTF-8");
                    } catch (Exception ex2) { }
                }
            } else {
                System.out.println("__get file " + e.toString());
                String string = "__get file " + e.toString() + " ";
                try {
                    string = string + StringUtil.decode(b, "UTF-8");
                } catch (Exception ex2) { }
            }
        }
        // Every success path returns earlier, so callers must treat null as failure.
        return null;
    }
}
