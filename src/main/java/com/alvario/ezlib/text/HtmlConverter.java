package com.alvario.ezlib.text;

import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileUtils;
import app.book.nav.KeyValueStore;
import app.book.nav.TextBuffer;
import q.b.a.encoding.BytesCodec;
import com.alvario.easyview.support.ViewerHelper;

/**
 * Converts HTML content to plain text, extracting images, ruby annotations and links.
 */
public class HtmlConverter {

   private static boolean imagesFound;
   private static boolean rubyFound = false;
   private static KeyValueStore imageUrls = new KeyValueStore();
   private static KeyValueStore rubies = new KeyValueStore();
   private static KeyValueStore links = new KeyValueStore();
   private static List<Entity> entities;

   private static class Entity {

      private char[] name;
      private int nameLength;
      private char[] value;
      private int valueLength;

      public static Entity create(String name, int nameLength, String text, int valueLength) {
         Entity entity = new Entity();
         entity.name = TextBuffer.stringToChars(name);
         entity.nameLength = entity.name.length;
         entity.value = TextBuffer.stringToChars(text);
         entity.valueLength = entity.value.length;
         return entity;
      }
   }

   public static void addImageUrl(String uChar, String url) {

      if(imageUrls == null) {
         imageUrls = new KeyValueStore();
      }
      imageUrls.put(uChar, url);
   }

   public static TagType getMarkerType(char[] buffer, int pos) {

      if(buffer == null) {
         return TagType.NONE;
      }
      if(buffer.length < pos + 2) {
         return TagType.NONE;
      }
      if(buffer[pos] != '\u007F') {
         return TagType.NONE;
      }
      if(buffer[pos + 1] == '\u0001') {
         return TagType.IMG;
      }
      if(buffer[pos + 1] == '\u0002') {
         return TagType.RUBY;
      }
      if(buffer[pos + 1] == '\u0003') {
         return TagType.CMT_BEG;
      }
      if(buffer[pos + 1] == '\u0004') {
         return TagType.CMT_END;
      }
      return TagType.NONE;
   }

   /**
    * Clears all current image URL mappings.
    */
   public static void clearImageUrls() {
      if(imageUrls == null) {
         imageUrls = new KeyValueStore();
      }
      imageUrls.clear();
   }

   public static KeyValueStore getLinks() {

      if(links == null) {
         links = new KeyValueStore();
      }
      return links;
   }

   /**
    * Extracts the src attribute value from an img tag or any element with a src attribute.
    *
    * @param srcPrefix The URL prefix used to resolve relative paths.
    * @param tag       The HTML tag string to parse.
    * @return The resolved src path, or an empty string if not found.
    */
   public static String extractSrc(String srcPrefix, String tag) {
      return extractAttribute(srcPrefix, tag, "");
   }

   /**
    * Extracts a named attribute value from an HTML tag string.
    *
    * @param srcPrefix   The URL prefix used to resolve relative paths.
    * @param tag         The HTML tag string to parse.
    * @param attribName  The attribute name to extract, or empty to extract src.
    * @return The resolved attribute value, or an empty string if not found.
    */
   public static String extractAttribute(String srcPrefix, String tag, String attribName) {

      TextBuffer ebpBuf = new TextBuffer(tag);
      int i0 = 0;
      int i1 = 0;
      int nSize = 4;

      if(attribName != null && !attribName.isEmpty()) {
         i0 = ebpBuf.indexOfString(0, attribName + "=", true);
         nSize = (attribName + "=").length();

      } else {
         i0 = ebpBuf.indexOfString(0, "src=", true);
         nSize = 4;

         if(i0 < 0) {
            // SVG
            i0 = ebpBuf.indexOfString(0, "xlink:href=", true);
            nSize = 11;
         }
      }
      if(i0 < 0) {

         return "";
      }
      int i2 = i0 + nSize;

      if(ebpBuf.data[i2] == '"') {
         i1 = i2 + 1;
         i2 = ebpBuf.indexOfChar(i1, '"', false);
      } else if(ebpBuf.data[i2] == '\'') {
         i1 = i2 + 1;
         i2 = ebpBuf.indexOfChar(i1, '\'', false);
      } else {
         while(ebpBuf.data[i2] == ' ') {
            i2++;
         }
         i1 = i2;
         i2 = ebpBuf.indexOfChar(i1, ' ', false);

         if(i2 < 0) {
            i2 = ebpBuf.indexOfString(i1, "/>", false);
         }
         if(i2 < 0) {
            i2 = ebpBuf.indexOfChar(i1, '>', false);
         }
      }
      if(i2 < 0) {
         return "";
      }
      String str = ebpBuf.substring(i1, i2 - i1).trim();

      str = str.replace("\"", ""); // Remove invalid double quote
      str = str.replace("'", ""); // Remove invalid single quote

      // Absolute URLs are returned as they are, others are resolved as relative URL
      if(str.startsWith("http://")) {

         return str;
      } else if(str.startsWith("https://")) {

         return str;
      } else if(str.startsWith("mailto:")) {

         return str;
      }
      return resolveLowerUrl(srcPrefix, str);
   }

   /**
    * Converts an HTML string to plain text, handling ruby annotations and image markers.
    *
    * @param idCharMode     Character mode (unused).
    * @param html           The HTML string to convert.
    * @param pathPrefix     The URL prefix for resolving relative paths.
    * @param imageAlt       The alt text to use for images.
    * @param rubySearch     Whether to search for ruby tags.
    * @param imageSearch    Whether to search for image tags.
    * @param isEntryElement Whether links should be extracted.
    * @return The converted plain text, or the original html string on failure.
    */
   public static String toPlainText(int idCharMode, String html,
      String pathPrefix, String imageAlt, boolean rubySearch, boolean imageSearch, boolean isEntryElement) {

      TextBuffer textBuffer = new TextBuffer();
      TextBuffer htmlBuffer = new TextBuffer(html);

      if(convertHtmlTo(textBuffer, idCharMode, htmlBuffer, pathPrefix, imageAlt, rubySearch, imageSearch, isEntryElement)) {

         return textBuffer.asString();
      }
      return html;
   }

   /**
    * Converts an HTML text buffer to a plain text buffer with optional ruby, image and link extraction.
    *
    * @param outBuffer      The output text buffer to write the result into.
    * @param idCharMode     Character mode (unused).
    * @param htmlBuffer     The HTML input text buffer.
    * @param pathPrefix     The URL prefix for resolving relative paths.
    * @param imageAlt       The alt text to use for images.
    * @param rubySearch     Whether to search for ruby tags.
    * @param imageSearch    Whether to search for img tags.
    * @param isEntryElement Whether links should be extracted and converted to markers.
    * @return true on success, false on failure.
    */
   public static boolean convertHtmlTo(TextBuffer outBuffer, int idCharMode, TextBuffer htmlBuffer,
      String pathPrefix, String imageAlt, boolean rubySearch, boolean imageSearch, boolean isEntryElement) {

      if(outBuffer == null) {
         return false;
      }
      if(htmlBuffer == null) {
         return false;
      }
      try {
         imagesFound = false;

         if(imageUrls == null) {
            imageUrls = new KeyValueStore();
         }
         imageUrls.clear();

         rubyFound = false;

         if(rubies == null) {
            rubies = new KeyValueStore();
         }
         rubies.clear();

         if(links == null) {
            links = new KeyValueStore();
         }
         links.clear();

         final String LINK_BEG = "<";
         final String LINK_END = ">";

         final char[] linkBeg = TextBuffer.stringToChars(LINK_BEG);
         final char[] linkEnd = TextBuffer.stringToChars(LINK_END);

         initEntities();

         outBuffer.clear();
         int i0 = 0;
         TextBuffer tagText = new TextBuffer(65536);
         TextBuffer linkStr = new TextBuffer();
         TextBuffer linkNum = new TextBuffer();
         int linkCount = 0;
         int linkClosed = 0;
         int listLevel = 0;
         int rubyCount = 0;
         int imageCount = 0;
         int iLoop;

         // Avoid substituting out of element which '<' code appeared as a part of text
         boolean skipTagConv = false;

         searchTag:
         while(i0 < htmlBuffer.size()) {

            // Skip carriage return
            if(htmlBuffer.data[i0] == '\r') {
               i0++;
               continue;
            }

            if(!skipTagConv && htmlBuffer.data[i0] == '<') {

               // Parse tag <>
               if(!htmlBuffer.extractTag(tagText, i0, linkBeg, linkEnd, true)) {

                  // If it is not tag, append the character and skip it.
                  int iSize = 1;

                  outBuffer.appendChars2(htmlBuffer.data, i0, iSize);
                  i0 += iSize;

                  // Treat every following '<' as text
                  skipTagConv = true;
               } else {
                  iLoop = i0;

                  // Stop if the tag is empty
                  if(tagText.size() <= 0) {
                     break;
                  }
                  if(htmlBuffer.compareString(iLoop, "<title", 6, true) == 0) {

                     // Flush text which starts from <title> until </title>
                     iLoop = htmlBuffer.indexOfString(iLoop + 6, "</title>", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 8;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<head", 5, true) == 0) {

                     // Flush text which starts from <head> until </head>
                     iLoop = htmlBuffer.indexOfString(iLoop + 5, "</head>", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 7;
                        continue;
                     }
                     // An unclosed <head> is handled like any other <h...> tag
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<style", 6, true) == 0) {

                     // Flush text which starts from <style> until </style>
                     iLoop = htmlBuffer.indexOfString(iLoop + 6, "</style>", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 8;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<script", 7, true) == 0) {

                     // Flush text which starts from <script> until </script>
                     iLoop = htmlBuffer.indexOfString(iLoop + 7, "</script>", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 9;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<link", 5, true) == 0) {

                     // Skip to end of link
                     iLoop = htmlBuffer.indexOfString(iLoop + 5, ">", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 1;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<meta", 5, true) == 0) {

                     // Skip to end of meta
                     iLoop = htmlBuffer.indexOfString(iLoop + 5, ">", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 1;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<!--", 4, true) == 0) {

                     // Skip to end of comment
                     iLoop = htmlBuffer.indexOfString(iLoop + 4, "-->", true);

                     if(iLoop >= 0) {

                        i0 = iLoop + 3;
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<aside", 6, true) == 0) {

                     // Skip ASIDE element including nested ones
                     iLoop += 6;
                     int iCount = 1;

                     do {
                        // Search '<'
                        int iFound = htmlBuffer.indexOfString(iLoop, "<", false);

                        if(iFound < 0) {
                           break;
                        }
                        if(htmlBuffer.compareString(iFound, "<aside", 6, true) == 0) {

                           // Found new <aside>
                           iLoop = iFound + 6;
                           iCount++;
                        } else if(htmlBuffer.compareString(iFound, "</aside>", 8, true) == 0) {

                           // Found close tag
                           iLoop = iFound + 8;
                           iCount--;
                        } else {
                           iLoop = iFound + 1;
                        }

                     } while(iCount != 0);
                     i0 = iLoop;
                     continue;
                  } else if(isEntryElement && htmlBuffer.compareString(iLoop, "</a>", 4, true) == 0) {

                     // Close Link
                     i0 = iLoop + 4;

                     if(linkCount > linkClosed) {

                        // Build unique code which identifies each link
                        linkNum.setString(FileUtils.toKeyString(linkCount));
                        appendMarker(outBuffer, '\u0004', linkNum.data, 0, linkNum.size());
                     }
                     continue;
                  } else if(isEntryElement && htmlBuffer.compareString(iLoop, "<a ", 3, true) == 0) {

                     // If the link contains an <img> element, skip to the image instead.
                     i0 = iLoop + 3;
                     int iFoundImg = 0;
                     int iClose = htmlBuffer.indexOfString(i0, "</a>", true);

                     if(iClose < 0) {
                        int iFound = htmlBuffer.indexOfString(i0, ">", false);

                        if(iFound > 0) {
                           i0 = iFound + 1;
                           continue;
                        } else {
                           outBuffer.appendChars2(htmlBuffer.data, iLoop, 3);
                           continue;
                        }
                     }
                     if(iClose >= 0) {
                        i0 = iClose + 4;

                        linkStr.clear();
                        linkStr.appendChars2(htmlBuffer.data, iLoop, i0 - iLoop);

                        // Find image between <a ...></a>
                        int idxImg = linkStr.indexOfString(0, "<img", true);

                        // Found image instead of text
                        if(idxImg >= 0) {
                           iFoundImg = linkStr.indexOfString(1, ">", false);

                           if(iFoundImg > 0) {
                              i0 = iLoop + iFoundImg + 1;
                              continue;
                           } else {
                              i0 = iLoop + idxImg;
                              continue;
                           }
                        }
                        String linkHtml = linkStr.asString();

                        linkStr.replaceAllBetween(0, "<", ">", "", false); // Remove all tags, leaving the text
                        String urlText = linkStr.asString().trim();
                        String urlLabel = extractAttribute("", linkHtml, "id");

                        if(!urlLabel.isEmpty()) {
                           urlLabel = "#" + urlLabel;
                        }
                        String urlLink = extractAttribute(pathPrefix, linkHtml, "href");

                        if(!urlLink.isEmpty()) {
                           linkCount++;

                           // Add a marker which is used to replace link key later (which should be different for each link)
                           String linkKey = FileUtils.toKeyString(linkCount);
                           linkNum.setString(linkKey);
                           appendMarker(outBuffer, '\u0003', linkNum.data, 0, linkNum.size());

                           outBuffer.appendString(urlText);
                           appendMarker(outBuffer, '\u0004', linkNum.data, 0, linkNum.size());
                           linkClosed = linkCount;

                           links.put(linkKey, urlLink);
                           links.put(urlLabel, linkKey);
                        } else {
                           outBuffer.appendString(urlText);
                        }
                        continue;
                     }
                  } else if(rubySearch && htmlBuffer.compareString(iLoop, "<ruby", 5, true) == 0) {

                     // Find </ruby>
                     int iEnd = htmlBuffer.indexOfString(iLoop + 5, "</ruby>", true);

                     if(iEnd >= 0) {

                        i0 = iEnd + 7;
                        linkStr.clear();
                        linkStr.appendChars2(htmlBuffer.data, iLoop, i0 - iLoop);

                        int idxNext = 0;

                        while(true) {
                           int idxRt = linkStr.indexOfString(idxNext, "<rt", true);

                           if(idxRt < 0) {
                              break;
                           }
                           int i2 = linkStr.indexOfString(idxRt, "</rt>", true);

                           if((i2 < 0) || (idxRt >= i2)) {
                              break;
                           }
                           i2 += 5;

                           String strKanji = TextBuffer.charsToString(null, linkStr.data, idxNext, i2 - idxNext, false);
                           String strPhone = TextBuffer.charsToString(null, linkStr.data, idxRt, i2 - idxRt, false);
                           int idxStart = strKanji.indexOf("<rt");
                           int idxEnd = strKanji.indexOf("</rt>");

                           if((idxStart >= 0) && (idxEnd >= 0) && (idxStart < idxEnd)) {
                              strKanji = strKanji.replace(strKanji.substring(idxStart, idxEnd + 5), "");
                           }

                           while(true) {
                              int idxTag = strKanji.indexOf("<");

                              if(idxTag < 0) {
                                 break;
                              }
                              idxEnd = strKanji.indexOf(">");

                              if((idxEnd < 0) || (idxTag >= idxEnd)) {
                                 break;
                              }
                              strKanji = strKanji.replace(strKanji.substring(idxTag, idxEnd + 1), "");
                           }

                           while(true) {
                              int idxTag = strPhone.indexOf("<");

                              if(idxTag < 0) {
                                 break;
                              }
                              idxEnd = strPhone.indexOf(">");

                              if((idxEnd < 0) || (idxTag >= idxEnd)) {
                                 break;
                              }
                              strPhone = strPhone.replace(strPhone.substring(idxTag, idxEnd + 1), "");
                           }

                           char[] charsPhone = new TextBuffer(strPhone).toCharArray();

                           if(strPhone == null || strPhone.isEmpty() || charsPhone == null || charsPhone.length <= 0) {
                              outBuffer.appendString(strKanji);

                           } else if(charsPhone[0] >= 0x80) {

                              // Put ruby
                              rubyFound = true;
                              rubyCount++;

                              // Add a marker which is used to replace ruby key later (which should be different for each ruby)
                              String rubyStr = FileUtils.toKeyString(rubyCount);
                              linkNum.setString(rubyStr);
                              appendMarker(outBuffer, '\u0002', linkNum.data, 0, linkNum.size());

                              outBuffer.appendString(strKanji);
                              rubies.put(rubyStr, strPhone);

                           } else {
                              outBuffer.appendString(strKanji);
                           }
                           idxNext = i2;
                        }
                        continue;
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<br", 3, true) == 0) {

                     // If the text starts from <br>, replace it as return code
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "</h", 3, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<p ", 3, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<p>", 3, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "</p>", 4, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<h", 2, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<ul", 3, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "<table", 6, true) == 0) {
                     outBuffer.appendString("\n");
                  } else if(htmlBuffer.compareString(iLoop, "</div", 5, true) == 0) {
                     outBuffer.appendString("\n");

                  } else if(htmlBuffer.compareString(iLoop, "</td", 4, true) == 0) {
                     outBuffer.appendString("\t");

                  } else if(htmlBuffer.compareString(iLoop, "</th", 4, true) == 0) {
                     outBuffer.appendString("\t");

                  } else if(htmlBuffer.compareString(iLoop, "</tr", 4, true) == 0) {
                     outBuffer.appendString("\n");

                  } else if(imageSearch && htmlBuffer.compareString(iLoop, "<img ", 5, true) == 0) {
                     int idxHTML = htmlBuffer.indexOfString(iLoop + 1, ">", false);

                     if(idxHTML > 0) {
                        String src = extractSrc(pathPrefix, htmlBuffer.substring(iLoop, (idxHTML - iLoop) + 1));

                        if(!src.isEmpty()) {
                           imagesFound = true;

                           // Add a marker which is used to replace image key later (which should be different for each image)
                           imageCount++;

                           String imgNameStr = FileUtils.toKeyString(imageCount);
                           linkNum.setString(imgNameStr);

                           outBuffer.appendString("\n");
                           outBuffer.appendString("\n");
                           appendMarker(outBuffer, '\u0001', linkNum.data, 0, linkNum.size());
                           outBuffer.appendString("\n");

                           imageUrls.put(imgNameStr, src);
                           i0 = idxHTML + 1;
                           continue;
                        }
                     }
                     outBuffer.appendString(imageAlt + "\n\n");

                  } else if(htmlBuffer.compareString(iLoop, "<image ", 7, true) == 0) {
                     int idxHTML = htmlBuffer.indexOfString(iLoop + 1, ">", false);

                     if(idxHTML > 0) {
                        String src = extractSrc(pathPrefix, htmlBuffer.substring(iLoop, (idxHTML - iLoop) + 1));

                        if(!src.isEmpty()) {
                           imagesFound = true;

                           // Add a marker which is used to replace image key later (which should be different for each image)
                           imageCount++;

                           String imgNameStr = FileUtils.toKeyString(imageCount);
                           linkNum.setString(imgNameStr);

                           outBuffer.appendString("\n");
                           outBuffer.appendString("\n");
                           appendMarker(outBuffer, '\u0001', linkNum.data, 0, linkNum.size());
                           outBuffer.appendString("\n");

                           imageUrls.put(imgNameStr, src);
                           i0 = idxHTML + 1;
                           continue;
                        }
                     }
                     outBuffer.appendString(imageAlt + "\n\n");

                  } else if(htmlBuffer.compareString(iLoop, "<li ", 4, true) == 0) {

                     // If the text is <li>, itemize text by return code
                     listLevel++;
                     outBuffer.appendString("\n");

                     // Indent
                     for(int i = 0; i < listLevel; i++) {
                        outBuffer.appendString("  ");
                     }
                  } else if(htmlBuffer.compareString(iLoop, "<li>", 4, true) == 0) {

                     // If the text is <li>, itemize text by return code
                     listLevel++;
                     outBuffer.appendString("\n");

                     // Indent
                     for(int i = 0; i < listLevel; i++) {
                        outBuffer.appendString("  ");
                     }
                  } else if(htmlBuffer.compareString(iLoop, "</li>", 5, true) == 0) {

                     // Decrement list level if the text is </li>
                     listLevel--;

                     if(listLevel < 0) {
                        listLevel = 0;
                     }
                  }
                  i0 += tagText.size();
               }
            } else if(htmlBuffer.data[i0] == '&') {

               // Substitute entity code with character
               Entity eb = findEntity(entities, htmlBuffer, i0, false);

               if(eb != null) {
                  outBuffer.appendChars2(eb.value, eb.valueLength);
                  i0 += eb.nameLength;
               } else {
                  int iSize = 1;
                  outBuffer.appendChars2(htmlBuffer.data, i0, iSize);
                  i0 += iSize;
               }
            } else {
               outBuffer.appendChars2(htmlBuffer.data, i0, 1);
               i0 += 1;
            }
            if(i0 >= htmlBuffer.size()) {
               break searchTag;
            }
         }

         // Trim lines
         trimLines(outBuffer);
         // Add the last line feed
         outBuffer.appendString("\n\n\n");

         return true;

      } catch(OutOfMemoryError | Exception ex) {
         return false;
      }
   }

   public static String resolveLowerUrl(String baseUrl, String url) {
      return resolveUrl(baseUrl, url).toLowerCase();
   }

   /**
    * Returns the current image URL mappings.
    *
    * @return A KeyValueStore mapping marker keys to image URLs.
    */
   public static KeyValueStore getImageUrls() {
      if(imageUrls == null) {
         imageUrls = new KeyValueStore();
      }
      return imageUrls;
   }

   /**
    * Returns the current ruby reading store.
    *
    * @return A KeyValueStore mapping marker keys to ruby reading strings.
    */
   public static KeyValueStore getRubies() {
      if(rubies == null) {
         rubies = new KeyValueStore();
      }
      return rubies;
   }

   /**
    * Removes consecutive blank lines (keeping at most one) and trims trailing whitespace of each line.
    *
    * @return true on success, false if outText is null.
    */
   public static boolean trimLines(TextBuffer outText) {

      if(outText == null) {
         return false;
      }
      List<Integer> lines = new ArrayList<>();

      lines.add(0);

      int iSize = outText.size();

      for(int iChar = 0; iChar < iSize; iChar++) {
         if(outText.data[iChar] == '\n') {
            lines.add(iChar + 1);
         }
      }
      TextBuffer newText = new TextBuffer(iSize + 1024);
      int iEmpty = 0;

      for(int iIdx = 0; iIdx < lines.size(); iIdx++) {

         int i0 = lines.get(iIdx);
         int i1 = (iIdx < lines.size() - 1) ? lines.get(iIdx + 1) : iSize;
         int nLen = trimmedLength(outText.data, i0, i1 - i0);

         if(nLen > 0) {
            // Keep only one blank line
            if(iEmpty >= 1) {
               iEmpty = 1;
            }
            while(iEmpty > 0) {
               newText.appendChar('\n');
               iEmpty--;
            }
            newText.appendChars2(outText.data, i0, nLen);
            newText.appendChar('\n');
            iEmpty = 0;

         } else {
            iEmpty++;
         }
      }
      outText.setChars(newText.data, newText.size());

      return true;
   }

   /**
    * Replaces specified terms with their reading annotations, embedding ruby markers in the output.
    *
    * @param outBuffer  The output text buffer to write the result into.
    * @param idCharMode Character mode (unused).
    * @param inBuffer   The input text buffer.
    * @param terms      List of term strings to find and replace.
    * @param reads      List of reading strings corresponding to each term.
    * @return true on success, false on failure.
    */
   public static boolean replaceTerms(TextBuffer outBuffer, int idCharMode, TextBuffer inBuffer, List<String> terms, List<String> reads) {

      if(outBuffer == null) {
         return false;
      }
      if(inBuffer == null) {
         return false;
      }
      if(terms == null || terms.isEmpty()) {
         return false;
      }
      if(reads == null || reads.isEmpty()) {
         return false;
      }
      if(terms.size() != reads.size()) {
         return false;
      }
      ViewerHelper.transferStateHolder().setMode(-2);
      List<TextBuffer> termBuffers = new ArrayList<>();
      List<TextBuffer> readBuffers = new ArrayList<>();

      for(int i = 0; i < terms.size(); i++) {
         TextBuffer termBuffer = new TextBuffer(terms.get(i));
         TextBuffer readBuffer = new TextBuffer(reads.get(i));

         termBuffers.add(termBuffer);
         readBuffers.add(readBuffer);
      }
      outBuffer.clear();

      TextBuffer wordBuf = new TextBuffer();
      TextBuffer ruby = new TextBuffer();
      int rubyCnt = 0;
      int i0 = 0;
      int i1 = -1;
      int len = inBuffer.size();
      int lnMax = len > 20 * 1024 ? 20 * 1024 : len;

      while(i0 < len) {

         try {
            // Give up when no ruby was found in the leading part
            if((i0 >= lnMax) && !rubyFound) {
               return false;
            }
            int i = 0;
            TextBuffer term = null;
            TextBuffer read = null;
            i1 = -1;

            while(i < termBuffers.size()) {
               if(inBuffer.compareChars(i0, termBuffers.get(i).data, termBuffers.get(i).size(), false) != 0) {
                  i++;
                  continue;
               }
               term = termBuffers.get(i);
               read = readBuffers.get(i);
               break;
            }
            if(term != null) {

               // Look ahead of ruby tag
               int iFound = term.size() + i0;

               while(iFound < i0 + term.size() + 10) {

                  if(inBuffer.compareChars(iFound, read.data, read.size(), false) == 0) {
                     i1 = iFound;
                     break;
                  }
                  if(BytesCodec.isSeparatorChar(inBuffer.data[iFound])) {
                     iFound++;
                     continue;
                  }
                  break;
               }
               if(i1 >= 0) {

                  // Find beginning of word, looking back 5 characters at most
                  int idxStart = i0 - 1;
                  int j = idxStart;
                  int idxWord = -1;

                  while(j >= 0) {
                     if(!(j > idxStart - 5)) {
                        break;
                     }
                     if(BytesCodec.isWordChar(inBuffer.data[j])) {
                        idxWord = j;
                        j--;
                        continue;
                     }
                     break;
                  }

                  boolean isWord = false;

                  if(idxWord >= 0) {
                     isWord = true;
                  }

                  if(isWord) {
                     rubyFound = true;
                     rubyCnt++;

                     try {
                        // Add a marker which is used to replace ruby key later (which should be different for each ruby)
                        String rubyStr = FileUtils.toKeyString(rubyCnt);
                        wordBuf.setString(rubyStr);
                        outBuffer.truncate((outBuffer.size() - (i0 - idxWord)));

                        appendMarker(outBuffer, '\u0002', wordBuf.data, 0, wordBuf.size());
                        outBuffer.appendChars2(inBuffer.data, idxWord, i0 - idxWord);

                        ruby.clear();
                        ruby.appendChars2(inBuffer.data, term.size() + i0, i1 - i0 - term.size());
                        rubies.put(rubyStr, ruby.asString());
                     } catch(Exception ignored) {
                        // A failed marker does not stop the replacement
                     }

                     i0 = i1 + read.size();
                     continue;
                  } else {
                     outBuffer.appendChar(inBuffer.data[i0]);
                  }
               } else {
                  outBuffer.appendChar(inBuffer.data[i0]);
               }
            } else {
               outBuffer.appendChar(inBuffer.data[i0]);
            }
            i0 += 1;

         } catch(Exception ex) {
            return false;
         }
      }
      outBuffer.appendChar(' ');

      return true;
   }

   public static int skipWhitespace(char[] buffer, int start, int length) {

      int pos = start;
      int end = start + length;

      while(pos < end) {
         if((buffer[pos] == '\u3000') ||
            (buffer[pos] == ' ') ||
            (buffer[pos] == '\t') ||
            (buffer[pos] == '\r') ||
            (buffer[pos] == '\n')) {

            pos++;
            continue;
         }
         break;
      }
      return pos;
   }

   public static int trimmedLength(char[] buffer, int start, int length) {

      int pos = start + length;

      while(true) {

         pos--;
         if(pos < start) {
            break;
         }
         if((buffer[pos] == '\u3000') ||
            (buffer[pos] == ' ') ||
            (buffer[pos] == '\t') ||
            (buffer[pos] == '\r') ||
            (buffer[pos] == '\n')) {
            length--;
         } else {
            break;
         }
      }
      return length;
   }

   private static Entity findEntity(List<Entity> entities, TextBuffer htmlBuffer, int i0, boolean ignoreCase) {

      if(entities == null) {
         return null;
      }
      if(htmlBuffer.data[i0] != '&') {
         return null;
      }
      if(i0 >= htmlBuffer.size()) {
         return null;
      }
      int iSize = entities.size();

      for(int iEnt = 0; iEnt < iSize; iEnt++) {
         Entity eb = entities.get(iEnt);
         int nIdx = htmlBuffer.compareChars(i0, eb.name, eb.nameLength, ignoreCase);

         if(nIdx == 0) {
            return eb;
         }
      }
      return null;
   }

   private static void initEntities() {

      if(entities != null) {
         return;
      }
      entities = new ArrayList<>();

      // Named entities and their replacement characters
      entities.add(Entity.create("&Alpha;", "&Alpha;".length(), "\u0391", 1));
      entities.add(Entity.create("&Beta;", "&Beta;".length(), "\u0392", 1));
      entities.add(Entity.create("&Chi;", "&Chi;".length(), "\u03a7", 1));
      entities.add(Entity.create("&Dagger;", "&Dagger;".length(), "\u2021", 1));
      entities.add(Entity.create("&Delta;", "&Delta;".length(), "\u0394", 1));
      entities.add(Entity.create("&Epsilon;", "&Epsilon;".length(), "\u0395", 1));
      entities.add(Entity.create("&Eta;", "&Eta;".length(), "\u0397", 1));
      entities.add(Entity.create("&Gamma;", "&Gamma;".length(), "\u0393", 1));
      entities.add(Entity.create("&Iota;", "&Iota;".length(), "\u0399", 1));
      entities.add(Entity.create("&Kappa;", "&Kappa;".length(), "\u039a", 1));
      entities.add(Entity.create("&Lambda;", "&Lambda;".length(), "\u039b", 1));
      entities.add(Entity.create("&Mu;", "&Mu;".length(), "\u039c", 1));
      entities.add(Entity.create("&Nu;", "&Nu;".length(), "\u039d", 1));
      entities.add(Entity.create("&OElig;", "&OElig;".length(), "\u0152", 1));
      entities.add(Entity.create("&Omega;", "&Omega;".length(), "\u03a9", 1));
      entities.add(Entity.create("&Omicron;", "&Omicron;".length(), "\u039f", 1));
      entities.add(Entity.create("&Phi;", "&Phi;".length(), "\u03a6", 1));
      entities.add(Entity.create("&Pi;", "&Pi;".length(), "\u03a0", 1));
      entities.add(Entity.create("&Prime;", "&Prime;".length(), "\u2033", 1));
      entities.add(Entity.create("&Psi;", "&Psi;".length(), "\u03a8", 1));
      entities.add(Entity.create("&Rho;", "&Rho;".length(), "\u03a1", 1));
      entities.add(Entity.create("&Sigma;", "&Sigma;".length(), "\u03a3", 1));
      entities.add(Entity.create("&Tau;", "&Tau;".length(), "\u03a4", 1));
      entities.add(Entity.create("&Theta;", "&Theta;".length(), "\u0398", 1));
      entities.add(Entity.create("&Upsilon;", "&Upsilon;".length(), "\u03a5", 1));
      entities.add(Entity.create("&Xi;", "&Xi;".length(), "\u039e", 1));
      entities.add(Entity.create("&Zeta;", "&Zeta;".length(), "\u0396", 1));
      entities.add(Entity.create("&alpha;", "&alpha;".length(), "\u03b1", 1));

      entities.add(Entity.create("&amp;", "&amp;".length(), "&", 1));
      entities.add(Entity.create("&and;", "&and;".length(), "\u2227", 1));
      entities.add(Entity.create("&ang;", "&ang;".length(), "\u2220", 1));

      entities.add(Entity.create("&beta;", "&beta;".length(), "\u03b2", 1));
      entities.add(Entity.create("&cap;", "&cap;".length(), "\u2229", 1));
      entities.add(Entity.create("&chi;", "&chi;".length(), "\u03c7", 1));
      entities.add(Entity.create("&clubs;", "&clubs;".length(), "\u2663", 1));
      entities.add(Entity.create("&copy;", "&copy;".length(), "\u24d2", 1));
      entities.add(Entity.create("&cup;", "&cup;".length(), "\u222a", 1));
      entities.add(Entity.create("&dagger;", "&dagger;".length(), "\u2020", 1));
      entities.add(Entity.create("&darr;", "&darr;".length(), "\u2193", 1));
      entities.add(Entity.create("&delta;", "&delta;".length(), "\u03b4", 1));
      entities.add(Entity.create("&epsilon;", "&epsilon;".length(), "\u03b5", 1));
      entities.add(Entity.create("&equiv;", "&equiv;".length(), "\u2261", 1));
      entities.add(Entity.create("&eta;", "&eta;".length(), "\u03b7", 1));
      entities.add(Entity.create("&exist;", "&exist;".length(), "\u2203", 1));
      entities.add(Entity.create("&forall;", "&forall;".length(), "\u2200", 1));
      entities.add(Entity.create("&gamma;", "&gamma;".length(), "\u03b3", 1));
      entities.add(Entity.create("&ge;", "&ge;".length(), "\u2265", 1));
      entities.add(Entity.create("&gt;", "&gt;".length(), ">", 1));
      entities.add(Entity.create("&hArr;", "&hArr;".length(), "\u21d4", 1));
      entities.add(Entity.create("&harr;", "&harr;".length(), "\u2194", 1));
      entities.add(Entity.create("&hearts;", "&hearts;".length(), "\u2665", 1));
      entities.add(Entity.create("&hellip;", "&hellip;".length(), "\u2026", 1));
      entities.add(Entity.create("&infin;", "&infin;".length(), "\u221e", 1));
      entities.add(Entity.create("&int;", "&int;".length(), "\u222b", 1));
      entities.add(Entity.create("&iota;", "&iota;".length(), "\u03b9", 1));
      entities.add(Entity.create("&isin;", "&isin;".length(), "\u2208", 1));
      entities.add(Entity.create("&kappa;", "&kappa;".length(), "\u03ba", 1));
      entities.add(Entity.create("&lambda;", "&lambda;".length(), "\u03bb", 1));
      entities.add(Entity.create("&larr;", "&larr;".length(), "\u2190", 1));
      entities.add(Entity.create("&ldquo;", "&ldquo;".length(), "\u201c", 1));
      entities.add(Entity.create("&le;", "&le;".length(), "\u2264", 1));
      entities.add(Entity.create("&lsquo;", "&lsquo;".length(), "\u2018", 1));
      entities.add(Entity.create("&lt;", "&lt;".length(), "<", 1));
      entities.add(Entity.create("&mu;", "&mu;".length(), "\u03bc", 1));
      entities.add(Entity.create("&nabla;", "&nabla;".length(), "\u2207", 1));
      entities.add(Entity.create("&nbsp;", "&nbsp;".length(), " ", 1)); // Non-break space
      entities.add(Entity.create("&ne;", "&ne;".length(), "\u2260", 1));
      entities.add(Entity.create("&ni;", "&ni;".length(), "\u220b", 1));
      entities.add(Entity.create("&nu;", "&nu;".length(), "\u03bd", 1));
      entities.add(Entity.create("&oelig;", "&oelig;".length(), "\u0153", 1));
      entities.add(Entity.create("&omega;", "&omega;".length(), "\u03c9", 1));
      entities.add(Entity.create("&omicron;", "&omicron;".length(), "\u03bf", 1));
      entities.add(Entity.create("&or;", "&or;".length(), "\u2228", 1));
      entities.add(Entity.create("&part;", "&part;".length(), "\u2202", 1));
      entities.add(Entity.create("&permil;", "&permil;".length(), "\u2030", 1));
      entities.add(Entity.create("&perp;", "&perp;".length(), "\u22a5", 1));
      entities.add(Entity.create("&phi;", "&phi;".length(), "\u03c6", 1)); // Lower case phi
      entities.add(Entity.create("&pi;", "&pi;".length(), "\u03c0", 1));
      entities.add(Entity.create("&prime;", "&prime;".length(), "\u2032", 1));
      entities.add(Entity.create("&prod;", "&prod;".length(), "\u220f", 1));
      entities.add(Entity.create("&prop;", "&prop;".length(), "\u221d", 1));
      entities.add(Entity.create("&psi;", "&psi;".length(), "\u03c8", 1));
      entities.add(Entity.create("&quot;", "&quot;".length(), "\"", 1));
      entities.add(Entity.create("&rArr;", "&rArr;".length(), "\u21d2", 1)); // Right arrow
      entities.add(Entity.create("&radic;", "&radic;".length(), "\u221a", 1));
      entities.add(Entity.create("&rarr;", "&rarr;".length(), "\u2192", 1));
      entities.add(Entity.create("&rdquo;", "&rdquo;".length(), "\u201d", 1));
      entities.add(Entity.create("&rho;", "&rho;".length(), "\u03c1", 1)); // Lower case rho
      entities.add(Entity.create("&rsquo;", "&rsquo;".length(), "\u2019", 1));
      entities.add(Entity.create("&sigma;", "&sigma;".length(), "\u03c3", 1)); // Lower case sigma
      entities.add(Entity.create("&sim;", "&sim;".length(), "\u223c", 1));
      entities.add(Entity.create("&spades;", "&spades;".length(), "\u2660", 1));
      entities.add(Entity.create("&sub;", "&sub;".length(), "\u2282", 1));
      entities.add(Entity.create("&sube;", "&sube;".length(), "\u2286", 1));
      entities.add(Entity.create("&sum;", "&sum;".length(), "\u2211", 1));
      entities.add(Entity.create("&sup;", "&sup;".length(), "\u2283", 1));
      entities.add(Entity.create("&supe;", "&supe;".length(), "\u2287", 1));
      entities.add(Entity.create("&tau;", "&tau;".length(), "\u03c4", 1));
      entities.add(Entity.create("&there4;", "&there4;".length(), "\u2234", 1));
      entities.add(Entity.create("&theta;", "&theta;".length(), "\u03b8", 1));
      entities.add(Entity.create("&trade;", "&trade;".length(), "\u2122", 1));
      entities.add(Entity.create("&uarr;", "&uarr;".length(), "\u2191", 1));
      entities.add(Entity.create("&upsilon;", "&upsilon;".length(), "\u03c5", 1));
      entities.add(Entity.create("&xi;", "&xi;".length(), "\u03be", 1));
      entities.add(Entity.create("&zeta;", "&zeta;".length(), "\u03b6", 1));
   }

   public static boolean getImagesFound() {

      return imagesFound;
   }

   public static boolean getRubyFound() {

      return rubyFound;
   }

   /**
    * Parses HTML attributes from a tag into a KeyValueStore of name-value pairs.
    *
    * @param buf The text buffer (tag content) to parse.
    * @param kvp The output KeyValueStore to populate with attributes.
    * @param trimHTML Whether to take only the text between '<' and '>'.
    * @return true on success, false if buf is empty.
    */
   public static boolean parseAttributes(TextBuffer buf, KeyValueStore kvp, boolean trimHTML) {

      kvp.clear();
      if(trimHTML) {
         // Trim '< >' characters
         TextBuffer tmpBuf = new TextBuffer();
         buf.extractBetween(tmpBuf, 0, "<", ">", false);
         buf = tmpBuf;
      }
      if(buf.size() <= 0) {
         return false;
      }
      boolean inQuote = false;
      boolean equalsFound = false;
      TextBuffer key = new TextBuffer();
      TextBuffer value = new TextBuffer();

      for(int i = 0; i < buf.size(); i++) {
         if(buf.data[i] == '"') {
            inQuote = !inQuote;

            if(inQuote) {
               continue;
            }
            if(key.length() > 0 && value.length() > 0) {
               kvp.put(key.asString(), value.asString());
            }
            key.clear();
            value.clear();
            equalsFound = false;

         } else {

            if(inQuote) {
               value.appendChar(buf.data[i]);
            } else {
               if(buf.data[i] == '<') {
                  continue;
               }
               if((buf.data[i] == '>') || (buf.data[i] == ' ') || (buf.data[i] == '\t') || (buf.data[i] == '/') || (buf.data[i] == '\r') || (buf.data[i] == '\n')) {
                  if(equalsFound) {

                     if(key.length() > 0 && value.length() > 0) {
                        kvp.put(key.asString(), value.asString());
                     }
                     key.clear();
                     value.clear();
                     equalsFound = false;
                     continue;

                  } else if(!inQuote && buf.data[i] == ' ') {
                     key.clear();
                     value.clear();
                     equalsFound = false;
                     continue;
                  }
               }
               if(buf.data[i] == '=') {
                  equalsFound = true;

               } else {
                  if(!equalsFound) {
                     key.appendChar(buf.data[i]);
                  } else {
                     value.appendChar(buf.data[i]);
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Resolves a relative URL against a base URL.
    *
    * @param baseUrl The base URL.
    * @param url     The URL to resolve.
    * @return The resolved URL string.
    */
   public static String resolveUrl(String baseUrl, String url) {

      if(url == null || url.isEmpty()) {
         return "";
      }
      if(url.startsWith("/")) {
         return url;
      }
      String path = FileUtils.getFolderPath(baseUrl);

      while(true) {

         if(url.startsWith("../")) {
            url = url.substring(3);
            path = FileUtils.getParentFolder(path);

         } else {
            String elementPrefix = FileUtils.getFolderPath(path);

            if(!elementPrefix.isEmpty()) {
               url = FileUtils.combinePath(elementPrefix, url);
            }
            return url;
         }
      }
   }

   /**
    * Appends a marker sequence to the output buffer.
    *
    * @param outBuffer The output text buffer to write to.
    * @param type      The marker type character.
    * @param name      The marker name buffer.
    * @param offset    The offset within name.
    * @param length    The length of name to append.
    */
   public static void appendMarker(TextBuffer outBuffer, char type, char[] name, int offset, int length) {

      outBuffer.appendChar('\u007F');
      outBuffer.appendChar(type);
      outBuffer.appendChars2(name, offset, length);
   }

   /**
    * Sets the imagesFound flag indicating whether images were found during conversion.
    *
    * @param b true if images were found, false otherwise.
    */
   public static void setImagesFound(boolean b) {
      imagesFound = b;
   }

   /**
    * Sets the rubyFound flag indicating whether ruby annotations were found.
    *
    * @param b true if ruby was found, false otherwise.
    */
   public static void setRubyFound(boolean b) {
      rubyFound = b;
   }
}
