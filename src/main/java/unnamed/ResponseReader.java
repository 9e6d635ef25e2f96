/*
 * Drains the whole reply before parsing, closes the stream and adds its byte count to the shared
 * Translator.bytesRead total; the text is decoded as UTF-8 and only the first task tag is searched
 * for attributes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the OCR service's task reply, <response><task id=".." status=".." resultUrl=".."/>,
 * into its fields. An attribute that is missing leaves its field null.
 */
public final class ResponseReader {
    public String status;
    public String taskId;
    public String url;

    public ResponseReader(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            bytes.write(ch);
        }
        in.close();
        Translator.bytesRead += bytes.size();
        String xml = StringUtil.decode(bytes.toByteArray(), "UTF-8");
        int task = xml.indexOf("<task ");
        if (task == -1) {
            throw new IOException("No task in reply: " + xml);
        }
        // The tag runs to the first '>' after "<task "; with no '>' at all, indexOf gives -1 and
        // substring throws.
        String tag = xml.substring(task, xml.indexOf('>', task));
        status = attribute(tag, "status");
        taskId = attribute(tag, "id");
        url = attribute(tag, "resultUrl");
    }

    private static String attribute(String tag, String name) {
        int start = tag.indexOf(" " + name + "=\"");
        if (start == -1) {
            return null;
        }
        // Skips the space, the name, '=' and the quote: for " id=\"" found at p, the value begins
        // at p + 2 + 3.
        start += name.length() + 3;
        // The value ends at the next quote, and &amp; is turned back into &, so taskId=7&amp;x=1
        // becomes taskId=7&x=1.
        return StringUtil.replace(tag.substring(start, tag.indexOf('"', start)), "&amp;", "&");
    }
}
