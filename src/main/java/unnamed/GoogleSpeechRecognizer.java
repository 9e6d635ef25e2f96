/*
 * Records microphone audio through a JSR-135 capture player, either into an in-memory buffer or
 * into the file named by fileName. It then posts that audio, or any given file, over HTTP to a
 * speech recognition endpoint and takes the first utterance from the reply. Callers set
 * storeToFile and fileName, call start(), then end() to commit and release the recorder, then
 * recognizeRecording(). storeToFile must keep the same value across these calls, because
 * recognizeRecording reads from the file or from the buffer according to it. Failures are not
 * thrown: they are left in errorMessage and an empty string is returned, with user-facing text in
 * Russian when the device language is ru.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public final class GoogleSpeechRecognizer {

    /**
     * Holds the captured audio when storeToFile is false. end() does not clear it, so
     * recognizeRecording can still read it after recording stops; the next start() replaces it.
     */
    private ByteArrayOutputStream audioBuffer = null;
    /**
     * File output stream used when storeToFile is true; end() flushes, closes and nulls it.
     */
    private OutputStream out = null;

    private Player	player;
    private RecordControl recordControl;
    private FileAccess f;
    /**
     * Used instead of exceptions. start, end, recognizeRecording and recognizeFile each clear it
     * on entry, so it describes only the latest call.
     */
    public String errorMessage="";
    /**
     * Must be set before start() and left unchanged until recognizeRecording() has read the audio.
     */
    public boolean storeToFile=false;
    public String fileName="";

    /**
     * Only selects Russian or English error text; the recognition calls take their request
     * language as a parameter.
     */
    private String lang="en";
    /** The type of the last recording: AMR, or the default capture format's own. */
    private String recordType="audio/amr; rate=8000";

    /**
     * Keeps the part of microedition.locale before the first '-', so "ru-RU" gives "ru" and "en"
     * stays "en", then passes it through StringUtil.normalize.
     */
    public GoogleSpeechRecognizer()
    {
        f = StringUtil.createFileAccess();
        String l= System.getProperty("microedition.locale");
        if (l.indexOf('-')==-1) lang=l;
        	else
        	lang=l.substring(0, l.indexOf('-'));

        lang=StringUtil.normalize(lang);

    }

    //Начать запись
    public final void start()
    {
        errorMessage="";
        try{

                // Commits any previous recording and releases its player before a new one is
                // built.
                end();

                // AMR capture is tried first, and its type matches the content type recorded on
                // the next lines.
                player = Manager.createPlayer("capture://audio?encoding=amr");
                player.realize();
                recordType = "audio/amr; rate=8000";
                recordControl = (RecordControl) player.getControl("RecordControl");

                if (storeToFile)
                {
                    f.open(fileName, Connector.READ_WRITE);
                    // An existing file is deleted and recreated so a new recording never mixes
                    // with old bytes.
                    if (f.exists()) f.delete();
                    f.create();
                    out = f.openOutputStream();
                    recordControl.setRecordStream(out);

                }else
                {
                    audioBuffer = new ByteArrayOutputStream();
                    recordControl.setRecordStream(audioBuffer);
                }
                // Both the recorder and the player must be started for captured audio to reach the
                // stream.
                recordControl.startRecord();
                player.start();
        } catch (Exception e) {
    		// fall back to the default capture encoding
    		try{
        		// Any failure on the AMR path lands here, for example a device without AMR
        		// capture; end() discards the half-built player before retrying with the default
        		// encoding.
        		end();

        		player = Manager.createPlayer("capture://audio");
                player.realize();
                // The player's own content type replaces the AMR type, so recognizeRecording
                // labels the upload with the format actually captured.
                recordType = player.getContentType();
                recordControl = (RecordControl) player.getControl("RecordControl");

                if (storeToFile)
                {
                    f.open(fileName, Connector.READ_WRITE);
                    if (f.exists()) f.delete();
                    f.create();
                    out = f.openOutputStream();
                    recordControl.setRecordStream(out);

                }else
                {
                    audioBuffer = new ByteArrayOutputStream();
                    recordControl.setRecordStream(audioBuffer);
                }
                recordControl.startRecord();
                player.start();

        	} catch (Exception ee) {
        		// Only the fallback's failure is reported; the first exception is dropped.
        		errorMessage="GooleSpeech:start():"+ ee.toString();
        	}
        	
        }
    }

    //Завершить запись
    public final void end()
    {
        errorMessage="";
        try{
            if (recordControl!=null)
            {
                // The recording is stopped and committed into its stream before the player is
                // stopped and closed.
                recordControl.stopRecord();
                recordControl.commit();
            
            }
            if (player!=null)
            {
               player.stop();
               player.close();
            }
            // Only the file stream is closed here; the in-memory buffer stays readable for
            // recognizeRecording.
            if (storeToFile)
            {
	            if (out != null)
	            {
	                out.flush();
	                out.close();
	                out = null;
	                f.close();
	            }
            }
            // Nulling these makes a second end() skip the recorder and player steps. If an
            // exception is thrown above, they stay set and errorMessage carries the failure.
            recordControl = null;
            player = null;
        } catch (Exception e) {
            errorMessage="GooleSpeech:end():" + e.toString();
        }

    }

    //Распознать сделанную запись (из буфера или из файла fileName)
    public final String recognizeRecording(String langx)
    {
        // langx goes straight into the lang query parameter.
        String url = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang="+langx;
        // AMR unless start() fell back to the default capture format, whose content type is sent
        // instead.
        String content_type = recordType;

        HttpConnection connection = null;
        OutputStream outstream = null;
        InputStream inputstream = null;
        String Result="";
        errorMessage = "";
        // Marks how far the request got and appears only in the generic error text. For example, a
        // NullPointerException after step 5 gives
        // "GooleSpeech:toText1():5//java.lang.NullPointerException/".
        String step="";
        try {
            
            byte[] data = null;
            step = "0";
            if (!storeToFile)
            {
                // In buffer mode, nothing can be sent without a prior start().
                if (audioBuffer==null)
                {
                    errorMessage="outputStream is null";
                    return "";
                }
                step = "1";

                data = audioBuffer.toByteArray();

                if (data==null)
                {
                    errorMessage="data is null";
                    return "";
                }

            }
            step = "2";
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", content_type);
            step = "3";

            if (storeToFile)
            {
                // The recorded file is streamed in 128-byte pieces. end() must already have closed
                // the write stream, or the file may be incomplete.
                f.open(fileName, Connector.READ);
                inputstream = f.openInputStream();
                // Both the uploaded and the downloaded byte counts are added to the shared
                // Translator.bytesRead tally.
                Translator.bytesRead+=(int)f.fileSize();

                // Content-Length is set from the file size cast to int, before the output stream
                // is opened.
                connection.setRequestProperty("Content-Length", Integer.toString((int)f.fileSize()));

                outstream = connection.openOutputStream();

                byte[] buffer = new byte[128];

                int len = 0;

                do {

                    len = inputstream.read(buffer, 0, buffer.length);
                    if (len != -1)
                    {
                        outstream.write(buffer, 0, len);
                    }
                } while (len != -1);
                outstream.flush();

                outstream.close();
                inputstream.close();

                f.close();
            }else
            {

                    step = "4";

               

                Translator.bytesRead+=data.length;
                connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                outstream = connection.openOutputStream();

                outstream.write(data);
                outstream.close();
            }

            step = "5";

            // The code and message are only printed; a non-success reply still goes on to be read.
            int rc = connection.getResponseCode();
            String rm = connection.getResponseMessage();
            System.out.println(rc + " " + rm);

            inputstream = connection.openInputStream();

            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            // perform the transfer
            int val;
            // Reads the reply one byte at a time until end of stream, then decodes it as UTF-8.
            while ((val = inputstream.read()) >= 0) {
                bb.write(val);
            }
            inputstream.close();

            if (connection != null) {
                connection.close();
                connection = null;
            }

            step = "6";
            byte[] result = bb.toByteArray();
            Translator.bytesRead+=result.length;
            Result = StringUtil.decode(result, "UTF-8");
            step = "6";
            // A reply containing "status":5 is treated as no speech recognised.
            if (Result.indexOf("\"status\":5")!=-1)
            {
                if (lang.equals("ru")) errorMessage="Не удалось распознать голос"; else
                    errorMessage="Could not recognize the voice";
                return "";
            }
            
            
            // Takes the text between the 15-character marker [{"utterance":" and the next
            // ","confidence. For ...[{"utterance":"hello","confidence":0.9}]... this yields hello.
            // Only the first utterance is kept.
            int p=Result.indexOf("[{\"utterance\":\"");
            Result=Result.substring(p+15,Result.indexOf("\",\"confidence",p+15));

            // An empty utterance returns "" together with the not-recognised message.
            if (Result.equals(""))
            {
                if (lang.equals("ru")) errorMessage="Не удалось распознать голос"; else
                    errorMessage="Could not recognize the voice";
            }

            return Result;
        } catch (Exception e) {
        	// Exceptions are classed by their text. One naming String, such as a
        	// StringIndexOutOfBoundsException from the slicing above, is shown as server busy. An
        	// IOException is shown as a network error, and anything else gets step, partial result
        	// and exception text.
        	if (e.toString().indexOf("String")!=-1) 
        	{
                if (lang.equals("ru")) errorMessage="Сервер временно перегружен, попробуйте позже"; else
                    errorMessage="The server is temporarily busy, try again later";
        		
        	} else
        	if (e.toString().indexOf("IOException")!=-1) 
        	{
                if (lang.equals("ru")) errorMessage="Ошибка сети. Попробуйте позже"; else
                    errorMessage="Error networks. Please try again later";
        		
        	} else
            errorMessage="GooleSpeech:toText1():" + step + "/" +Result +"/"+e.toString()+"/"+errorMessage;
        } finally {
                //close all connections
                try {
                    // On success the connection was already closed and nulled, so this only acts
                    // after an exception.
                    if (connection != null) {
                        connection.close();
                    }
                }catch (Exception e)
                 {   }
        }
        return "";
    }

        //Распознать запись из переданного файла
    public final String recognizeFile(String path,String langx)
        {
        
        String url = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang="+langx;
        // Unlike recognizeRecording, the upload is always labelled audio/amr; rate=8000, whatever
        // the file holds, and it does not depend on storeToFile or the recording state.
        String content_type = "audio/amr; rate=8000";
        System.out.println(path+" : "+langx);
        
        HttpConnection connection = null;
        // This local shadows the recording stream field, so posting a file leaves an open
        // recording untouched.
        OutputStream out = null;
        InputStream inputstream = null;
        String Result="";
        errorMessage = "";
        String step="";
        try {
            step = "0";
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", content_type);
            step = "1";
            f.open(path, Connector.READ);
            InputStream in = f.openInputStream();

            connection.setRequestProperty("Content-Length", Integer.toString((int)f.fileSize()));
            Translator.bytesRead+=(int)f.fileSize();

            out = connection.openOutputStream();

            byte[] buffer = new byte[128];

            int len = 0;

            do {

                

                len = in.read(buffer, 0, buffer.length);
                if (len != -1)
                {
                    out.write(buffer, 0, len);
                }
            } while (len != -1);
            out.flush();

            out.close();
            in.close();

            f.close();

            step = "2";
            // From here the reply handling matches recognizeRecording, except that the response
            // code is not read.
            inputstream = connection.openInputStream();

            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            // perform the transfer
            int val;
            while ((val = inputstream.read()) >= 0) {
                bb.write(val);
            }
            inputstream.close();

            if (connection != null) {
                connection.close();
                connection = null;
            }

            step = "3";
            byte[] result = bb.toByteArray();
            Translator.bytesRead+=result.length;
            Result = StringUtil.decode(result, "UTF-8");
            System.out.println(Result);
            step = "3";
            if (Result.indexOf("\"status\":5")!=-1)
            {
                if (lang.equals("ru")) errorMessage="Не удалось распознать голос"; else
                    errorMessage="Could not recognize the voice";
                return "";
            }
            step = "4";
            int p=Result.indexOf("[{\"utterance\":\"");
            Result=Result.substring(p+15,Result.indexOf("\",\"confidence",p+15));


            if (Result.equals(""))
            {
                if (lang.equals("ru")) errorMessage="Не удалось распознать голос"; else
                    errorMessage="Could not recognize the voice";
            }

            return Result;
        } catch (Exception e) {
        	if (e.toString().indexOf("String")!=-1) 
        	{
                if (lang.equals("ru")) errorMessage="Сервер временно перегружен, попробуйте позже"; else
                    errorMessage="The server is temporarily busy, try again later";
        		
        	} else
        	if (e.toString().indexOf("IOException")!=-1) 
        	{
                if (lang.equals("ru")) errorMessage="Ошибка сети. Попробуйте позже"; else
                    errorMessage="Error networks. Please try again later";
        		
        	} else
              errorMessage="GooleSpeech:toText2():" + step + "/" +Result +"/"+e.toString()+"/"+errorMessage;

        } finally {
                //close all connections
                try {
                    if (connection != null) {
                        connection.close();
                    }
                }catch (Exception e)
                 {   }
        }
        return "";
        }

}
