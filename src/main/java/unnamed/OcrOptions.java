/*
 * Holds two OCR settings, defaulting to Russian and a "normal,handprinted" recognition mode.
 */
package unnamed;

public final class OcrOptions
{
  public String language = "Russian";
  public String recognitionMode = "normal,handprinted";
}
