/*
 * Groups network and utility helpers for OCR work. reportUptime sends the app's running time to a
 * stats URL by GET. downloadResult fetches a completed task's result into a file and keeps the
 * text of its first utf-16 value element in result. addAuthHeader adds Basic credentials built
 * from login and password. connection is shared: downloadResult closes any earlier one before
 * keeping the new one there. Static helpers read a whole file, scale an image, binary-search and
 * merge-sort longs, and compare byte arrays.
 */
package unnamed;

import com.abbyy.ocrsdk.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class OcrClient
{
  public String serverUrl = "https://cloud.ocrsdk.com";
  public String login;
  public String password;
  public HttpConnection connection;
  /**
   * Reset to "" when downloadResult begins, so a failed download leaves it empty.
   */
  public String result = "";

  public static void reportUptime()
  {
    try
    {
      String platform = System.getProperty("microedition.platform");
      // Math.abs makes the difference positive whichever time is larger.
      long elapsed = Math.abs(HelloWorld.instance.startTime - System.currentTimeMillis());
      
      // Splits milliseconds into days, hours, minutes and seconds, e.g. 90061000 gives 1 day,
      // 3661000 left, then 1 hour, 1 minute, 1 second, so "1:1:1:1".
      long days = elapsed / 86400000L;
      long dayRemainder = elapsed % 86400000L;
      
      long hours = dayRemainder / 3600000L;
      long hourRemainder = dayRemainder % 3600000L;
      
      long minutes = hourRemainder / 60000L;
      long seconds = hourRemainder % 60000L / 1000L;
      
      String uptime = days + ":" + hours + ":" + minutes + ":" + seconds;
      
      System.out.println(uptime);
      
      String url = "http://stats.example/translator/put.php?" + "version=" + HelloWorld.instance.getAppProperty("MIDlet-Version").trim() + "&action=" + "uptime" + "&" + "platform" + "=" + platform + "_" + "uptime" + "_" + uptime;

      HttpConnection httpConnection = (HttpConnection)Connector.open(url);
      httpConnection.setRequestMethod("GET");
      httpConnection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
      httpConnection.setRequestProperty("Accept-Language", "ru-ru,ru;");

      InputStream input = httpConnection.openInputStream();
      ByteArrayOutputStream response = new ByteArrayOutputStream();

      int read = 0;
      while ((read = input.read()) >= 0) response.write(read);

      input.close();
      httpConnection.close();

      // Adds the response size to the shared byte counter.
      Translator.bytesRead += response.size();

      System.out.println(StringUtil.decode(response.toByteArray(), "UTF-8"));

      response.close();
    }
    catch (Exception e) {
      // Any failure is only printed; uptime reporting never throws.
      System.out.println(e.toString());
    }
  }

  public final void downloadResult(ResponseReader task, String path) {
    try {
      this.result = "";

      // Preconditions: status must be exactly "Completed" and url non-null, otherwise
      // IllegalArgumentException is thrown.
      if (!task.status.equals("Completed")) {
        throw new IllegalArgumentException("Invalid task status");
      }

      if (task.url == null) {
        throw new IllegalArgumentException("Cannot download result without url");
      }

      String resultUrl = task.url;

      if (this.connection != null) {
        this.connection.close();
      }

      this.connection = ((HttpConnection)Connector.open(resultUrl));
      InputStream input = this.connection.openInputStream();

      FileAccess file = StringUtil.createFileAccess();
      file.openPath(path);
      // Deleting before create makes the file hold only the new download.
      if (file.exists()) file.delete();
      file.create();

      OutputStream output = file.openOutputStream();

      int read = 0;
      byte[] chunk = new byte[1024];
      ByteArrayOutputStream content = new ByteArrayOutputStream();

      // save the result to the file and keep a copy in memory
      while ((read = input.read(chunk, 0, 1024)) != -1) {
        output.write(chunk, 0, read);
        content.write(chunk, 0, read);
      }

      input.close();
      output.close();
      file.close();

      String xml = StringUtil.decode(content.toByteArray(), "UTF-8");
      // Takes the text between the first utf-16 value tag and the next "</value>", e.g. `<value
      // encoding="utf-16">Hi</value>` yields "Hi".
      int start = xml.indexOf("<value encoding=\"utf-16\">") + "<value encoding=\"utf-16\">".length();
      this.result = xml.substring(start, xml.indexOf("</value>", start));
    } catch (Throwable thrown) {
      // Rethrows checked exceptions too, though the method declares none.
      throw sneakyThrow(thrown);
    }
  }

  public final void addAuthHeader(HttpConnection connection) throws IOException {
    // Header value is "Basic " plus Base64 of "login:password".
    connection.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(Base64.encode(new StringBuffer().append(this.login).append(":").append(this.password).toString())).toString());
  }

  public static byte[] readFile(String path) throws IOException { FileAccess file = StringUtil.createFileAccess();
    file.openPath(path);
    InputStream input = file.openInputStream();

    // The buffer is sized from fileSize cast to int.
    byte[] data = new byte[(int)file.fileSize()];
    int offset = 0;

    // read may return fewer bytes than asked, so it loops; an early end of stream leaves offset
    // short and triggers the IOException.
    while (offset < data.length) {
      int read = input.read(data, offset, data.length - offset);
      if (read < 0) {
        break;
      }
      offset += read;
    }

    if (offset < data.length) {
      throw new IOException(new StringBuffer().append("Could not completely read file ").append(path).toString());
    }

    input.close();
    file.close();
    return data;
  }

  public static Image scaleImage(Image image, int newWidth, int newHeight) {
    int width = image.getWidth();
    int height = image.getHeight();

    int[] sourcePixels = new int[width * height];
    image.getRGB(sourcePixels, 0, width, 0, 0, width, height);

    int[] scaledPixels = new int[newWidth * newHeight];

    // nearest-neighbour sampling
    for (int y = 0; y < newHeight; y++) {
      // Nearest-neighbour mapping, e.g. height 100 and newHeight 50 map row 10 to source row 20;
      // columns scale the same way.
      int sourceY = y * height / newHeight;
      for (int x = 0; x < newWidth; x++)
        scaledPixels[(y * newWidth + x)] = sourcePixels[(sourceY * width + x * width / newWidth)];
    }
    // true keeps the alpha channel of the sampled pixels.
    return Image.createRGBImage(scaledPixels, newWidth, newHeight, true);
  }

  public static int binarySearch(long[] a, long key)
  {
    int low = 0;
    int high = a.length - 1;

    while (low <= high) {
      // + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift keeps the
      // midpoint right even if the sum overflows int.
      int mid = low + high >>> 1;
      long midVal = a[mid];

      if (midVal < key) low = mid + 1; else {
        // Not less and not greater here means equal, so mid is the match.
        if (midVal <= key) return mid;
        high = mid - 1;
      }
    }
    // Returns -(insertion point + 1); for {1,3,5} and key 4, low ends at 2, giving -3.
    return -(low + 1);
  }

  public static boolean arraysEqual(byte[] first, byte[] second) {
    // The same reference, including both null, counts as equal.
    if (first == second) return true;
    if ((first == null) || (second == null)) return false;

    int length = first.length;
    if (second.length != length) {
      return false;
    }
    for (int index = 0; index < length; index++) {
      if (first[index] != second[index]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every element must be a Long, otherwise the cast throws ClassCastException.
   */
  public static Vector mergeSort(Vector values) { long[] data = new long[values.size()];
    for (int index = 0; index < data.length; index++) data[index] = ((Long)values.elementAt(index)).longValue();
    int length = data.length;
    boolean mergeIntoBuffer = true;
    long[] buffer = new long[length];
    // bottom-up merge sort, each pass merging runs of the given width back and forth between data and buffer
    for (int width = 1; width < length; width *= 2) {
      if (mergeIntoBuffer) {
        int out = 0;
        // Positions left and right count from 1, hence every index subtracts 1; e.g. length 5 and
        // width 2 merge runs 1–2 with 3–4, then element 5 is copied by the tail loop.
        while (out + width <= length) {
          int left = out + 1;
          int right = out + width + 1;
          int leftEnd = out + width;
          int rightEnd = out + 2 * width;
          if (rightEnd > length) rightEnd = length;
          while ((left <= leftEnd) | (right <= rightEnd)) {
            if (left > leftEnd) {
              for (; right <= rightEnd; right++) { out++; buffer[(out - 1)] = data[(right - 1)]; }
            }
            else if (right > rightEnd) {
              for (; left <= leftEnd; left++) { out++; buffer[(out - 1)] = data[(left - 1)]; }
            }
            else if (data[(left - 1)] > data[(right - 1)]) {
              out++; buffer[(out - 1)] = data[(right - 1)]; right++;
            } else {
              out++; buffer[(out - 1)] = data[(left - 1)]; left++;
            }
          }
        }
        while (++out <= length) buffer[(out - 1)] = data[(out - 1)];
      } else {
        int out = 0;
        while (out + width <= length) {
          int left = out + 1;
          int right = out + width + 1;
          int leftEnd = out + width;
          int rightEnd = out + 2 * width;
          if (rightEnd > length) rightEnd = length;
          while ((left <= leftEnd) | (right <= rightEnd)) {
            if (left > leftEnd) {
              for (; right <= rightEnd; right++) { out++; data[(out - 1)] = buffer[(right - 1)]; }
            }
            else if (right > rightEnd) {
              for (; left <= leftEnd; left++) { out++; data[(out - 1)] = buffer[(left - 1)]; }
            }
            else if (buffer[(left - 1)] > buffer[(right - 1)]) {
              out++; data[(out - 1)] = buffer[(right - 1)]; right++;
            } else {
              out++; data[(out - 1)] = buffer[(left - 1)]; left++;
            }
          }
        }
        while (++out <= length) data[(out - 1)] = buffer[(out - 1)];
      }

      // The next pass reads from whichever array this pass wrote.
      mergeIntoBuffer = !mergeIntoBuffer;
    }

    // the last pass wrote into the buffer: copy it back
    if (!mergeIntoBuffer) {
      int index = 1;
      do {
        data[(index - 1)] = buffer[(index - 1)];
      } while (++index <= length);
    }

    Vector sortedValues = new Vector();
    for (int index = 0; index < data.length; index++) {
      sortedValues.addElement(new Long(data[index]));
    }
    return sortedValues; }

  /**
   * The cast is erased, so the original Throwable is thrown unchecked; the return type lets
   * callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
