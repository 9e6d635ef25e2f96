/*
 * Sends the selected image to the OCR service and shows the recognized text and its translation on
 * the result form. It depends on LoadImageTask having filled ocrLanguageGroup, ocrLanguages,
 * fromGroup and toGroup. The shared OcrClient is created on first use. A POST to serverUrl +
 * "/processTextField?" carries the language and text type in the query and the raw file bytes as
 * the body. FileBrowser.waitForTask handles the response together with a .xml path, and the text
 * is then read from the client's result field. Any exception returns the user to the file list
 * with an alert.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RecognizeTask extends Thread {
    private final FileBrowser owner;

    RecognizeTask(FileBrowser fb) {
        owner = fb;
    }

    public final void run() {
        // Removing the process command keeps this form from starting a second recognition while
        // this one runs.
        owner.resultForm.removeCommand(owner.processTextCommand);
        owner.resultForm.setCommandListener(HelloWorld.instance.logger);

        // selectedName is refreshed from the file list's current selection before the upload path
        // is built.
        int idx = owner.fileList.getSelectedIndex();
        owner.selectedName = owner.fileList.getString(idx);

        // The client is kept in FileBrowser, so its login and password are set once and reused on
        // later runs.
        if (FileBrowser.getOcrClient() == null) {
            FileBrowser.setOcrClient(new OcrClient());
            FileBrowser.getOcrClient().login = "YOUR_APPLICATION_ID";
            FileBrowser.getOcrClient().password = "YOUR_APPLICATION_PASSWORD";
        }

        OcrOptions options = new OcrOptions();
        // ocrLanguages maps the language name shown in the choice group to the code that
        // LoadImageTask read from res/ocrlang.txt.
        options.language = (String)owner.ocrLanguages.get(owner.ocrLanguageGroup.getString(owner.ocrLanguageGroup.getSelectedIndex()));

        try {
            owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Выгрузка...\n" : "Uploading..\n");

            OcrClient service = FileBrowser.getOcrClient();
            String uploadFile = owner.currentPath + owner.selectedName;

            // Open the connection
            String url = service.serverUrl + "/processTextField?";
            // Language "abc" with mode m gives "…/processTextField?language=abc&textType=m". The
            // values are appended without encoding.
            String params = "language=" + options.language + "&textType=" + options.recognitionMode;
            url += params;

            // Read file
            byte[] imageBuffer = OcrClient.readFile(uploadFile);

            if (service.connection != null) {
                service.connection.close();
            }

            if (service.connection != null) {
                service.connection.close();
            }

            // The new connection replaces any earlier one held on the client.
            service.connection = (HttpConnection)Connector.open(url);

            // Add auth
            HttpConnection connection = service.connection;
            connection.setRequestMethod(HttpConnection.POST);
            service.addAuthHeader(connection);

            // Write file
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Content-Length is set to the exact byte count of the body that is written next.
            service.connection.setRequestProperty("Content-Length", Integer.toString(imageBuffer.length));
            OutputStream out = service.connection.openOutputStream();
            out.write(imageBuffer);
            out.close();

            ResponseReader reader = new ResponseReader(service.connection.openInputStream());
            // The .xml path swaps the extension after the last dot, so "/d/scan.jpg" becomes
            // "/d/scan.xml". A name with no dot throws here and is handled by the catch.
            FileBrowser.waitForTask(owner, reader, owner.currentPath + owner.selectedName.substring(0, owner.selectedName.lastIndexOf('.')) + ".xml");

            owner.resultForm.append(HelloWorld.instance.language.equals("ru") ? "Ответ:\n" : "Answer:\n");
            owner.resultForm.append(FileBrowser.getOcrClient().result + "\n");
            // The country table turns the display names chosen in fromGroup and toGroup into the
            // codes passed to translate.
            owner.resultForm.append(HelloWorld.translate(FileBrowser.getOcrClient().result, (String)HelloWorld.instance.countries.table.get(owner.fromGroup.getString(owner.fromGroup.getSelectedIndex())), (String)HelloWorld.instance.countries.table.get(owner.toGroup.getString(owner.toGroup.getSelectedIndex()))));
        } catch (Exception ex3) {
            // Any failure leaves the result form and shows the file list again, with the error.
            HelloWorld.instance.display.setCurrent(owner.fileList);
            HelloWorld.instance.showAlert("", ex3.toString(), owner.fileList);
            return;
        }
    }
}
