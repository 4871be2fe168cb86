package com.zalberel.policeradiolib.accessor;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to parse an XML lingo file into a LinkedHashMap of names to descriptions,
 * keeping the order in which the entries appear in the file.
 */
public class LingoParser {

  private LinkedHashMap<String,String> lingoMap; 
  private String currentName;
  private String currentDescription;
  private boolean currentKeyIsName;
  
  public LinkedHashMap<String,String> parseLingo(XmlPullParser parser) throws XmlPullParserException, IOException {
    lingoMap = new LinkedHashMap<String,String>();
    currentName = null;
    currentDescription = null;
    String currentText = null;
    
    int eventType = parser.getEventType();
    
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          // An empty element has no text of its own, so text seen before it must not reach it.
          currentText = null;
          break;
          
        case XmlPullParser.TEXT: 
          currentText = parser.getText();
          break;
          
        case XmlPullParser.END_TAG:
          handleEndElement(parser, currentText);
          break;
      }
      
      eventType = parser.next();
    }
    
    return lingoMap;
  }
  
  private void handleEndElement(XmlPullParser parser, String text) {
    String elemName = parser.getName();
    if ("key".equals(elemName)) {
      currentKeyIsName = "name".equals(text);
    } else if ("string".equals(elemName)) {
      if (currentKeyIsName) {
        currentName = text;
      } else {
        currentDescription = text;
      }
    } else if ("dict".equals(elemName)) {
      lingoMap.put(currentName, currentDescription);
    }
  }
}
