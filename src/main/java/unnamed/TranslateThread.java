/*
 * Runs after each translation to fetch extra data for the same text and its translation, taken
 * from Translator's static fields. It parses the reply into four-string rows in
 * Translator.results. The reply has its escapes decoded and its brackets and quotes stripped, and
 * is then split into records on ",1]". Each record is split into fields on "\",", and only records
 * with exactly four fields are kept.
 */
package unnamed;

final class TranslateThread extends Thread {
    public final void run() {
        String temp;
        Translator.results.removeAllElements();

        // Passing the source code as lang makes it the Accept-Language header for this host.
        temp = StringUtil.decode(Translator.download("http://translate.google.com/translate_a/ex?sl=" 
                        + Translator.sourceLang
                        + "&tl=" + Translator.targetLang
                        + "&q=" + UrlEncoder.encode(Translator.sourceText)
                        +"&utrans="+
                        UrlEncoder.encode(Translator.result),
                        Translator.sourceLang), "UTF-8");
        // Decode \\uXXXX escapes
        int pos = temp.indexOf("\\u");
        // Each pass decodes one escape and searches again from the start: backslash, u, 0, 4, 3, 8
        // becomes the character with code 0x438. An escape that is cut short or not hex ends the
        // loop, leaving the rest as it is.
        while (pos  != -1) {
            try {
                int i = Integer.parseInt(temp.substring(pos + 2, pos + 6), 16);
                String str = temp.substring(pos, pos + 6);
                temp = StringUtil.replace(temp, str, (new String(new char[] {(char)i })));
                pos = temp.indexOf("\\u");
            } catch (Exception e) {
                System.out.println(e.toString());
                pos = -1;
            }
        }

        temp = StringUtil.replace(temp, "<b>", "«");
        temp = StringUtil.replace(temp, "</b>", "»");
        // With the next line, this turns every '[' into a newline; the newlines are later removed
        // from the fields.
        temp = StringUtil.replace(temp, "[", "\n[");

        temp = StringUtil.replace(temp, "[", "");
    
        String[] records = StringUtil.split(temp, ",1]");
    
        for (int i = 0; i < records.length; i++) {
            records[i] = StringUtil.replace(records[i], "]", "");
            String[] parts = StringUtil.split(records[i], "\",");
            // Records with any other number of fields are dropped; each kept field loses its
            // quotes, newlines and one leading comma, so ,"abc becomes abc.
            if (parts.length == 4) {
                for (int j = 0; j < parts.length; j++) {
                    parts[j] = StringUtil.replace(parts[j], "\"", "");
                    parts[j] = StringUtil.replace(parts[j], "\n", "");
                    if (!parts[j].equals("") && parts[j].startsWith(",")) {
                        parts[j] = parts[j].substring(1, parts[j].length());
                    }
                }
                Translator.results.addElement(parts);
            }
        }
    }
}
