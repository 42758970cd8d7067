/*
 * Reads firmware and version lists from XML with Android's pull parser, and copies a text stream
 * into a string. Both list readers walk parser events in one loop. The list is created at the
 * document start, an opening item or version tag starts a new object, and known child tags fill
 * its fields through nextText. The matching end tag appends the object to the list. The stream is
 * closed after parsing, and a parse or I/O failure returns null instead of a list.
 */
package com.brarero.cwdm.xml;

import android.util.Xml;

import com.brarero.cwdm.Version;
import com.brarero.cwdm.model.FirmwareInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullXMLReader {
	/**
	 * inputstream to string use bufferReader
	 * 
	 * @param in
	 * @param encode
	 *            (if null or empty then default is utf-8)
	 * @return the stream content, one "\n" after each line
	 */
	public static String inputstr2Str_Reader(InputStream in, String encode) {
		// A failure returns the text gathered in sb so far ("" before any line is read).
		String str = "";
		StringBuffer sb = new StringBuffer();
		try {
			// A null or empty encoding falls back to UTF-8 before the reader is built.
			if (encode == null || encode.equals("")) {
				encode = "utf-8";
			}
			if (in == null) {
				return "";
			}
			BufferedReader read = new BufferedReader(new InputStreamReader(in,
					encode));

			// readLine drops line terminators and a "\n" is appended after every line, so "a\r\nb"
			// becomes "a\nb\n" and an empty stream yields "".
			while ((str = read.readLine()) != null) {
				sb.append(str).append("\n");
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return sb.toString();
		}
	}

	/**
	 * xmlparser回调：1、开始读取xml(idletime) 2、开始读取某个node 3、读取某个node的属性
	 * 4、读取某个node的text 5、开始读取某个endnode 6、读完xml
	 * 
	 */
	public static List<FirmwareInfo> readFirmwareXML(InputStream xml) {
		// Stays null until START_DOCUMENT, which getEventType reports right after setInput, so the
		// list exists before any END_TAG adds to it.
		List<FirmwareInfo> firmwarelist = null;
		// Holds the entry that is currently open. While it is null, child tags outside an item are
		// ignored.
		FirmwareInfo item = null;
		// 1、生成解析xml的pull解析器
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			// 2、给pull解析器设置要解析的xml数据
			pullParser.setInput(xml, "UTF-8");

			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					firmwarelist = new ArrayList<FirmwareInfo>();
					break;
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					// Tag names match without regard to case. A second item tag before the first
					// closes replaces the open entry and discards its fields.
					if (tag.equalsIgnoreCase("item")) {
						item = new FirmwareInfo();
					} else if (item != null) {
						if (tag.equalsIgnoreCase("name")) {
							// nextText leaves the parser on this child's end tag, and next() then
							// moves past it, so the END_TAG case never sees child tags.
							item.setName(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("type")) {
							item.setType(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("desc")) {
							item.setDesc(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("url")) {
							item.setUrl(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("log")) {
							item.setLog(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("md5")) {
							item.setMd5(pullParser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (pullParser.getName().equalsIgnoreCase("item")
							&& item != null) {
						// An entry is added only when its closing tag arrives, so an unclosed item
						// at the end of the document is dropped.
						firmwarelist.add(item);
						item = null;
					}
					break;
				}
				event = pullParser.next();
			}
			xml.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The stream is closed on this path too.
			closeQuietly(xml);
			// A null result means failure, while an empty list means the XML held no items.
			return null;
		}
		return firmwarelist;
	}

	/**
	 * xmlparser回调：1、开始读取xml(idletime) 2、开始读取某个node 3、读取某个node的属性
	 * 4、读取某个node的text 5、开始读取某个endnode 6、读完xml
	 * 
	 */
	public static List<Version> readXMLForVersion(InputStream xml) {
		List<Version> versionlist = null;
		Version item = null;
		// 1、生成解析xml的pull解析器
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			// 2、给pull解析器设置要解析的xml数据
			pullParser.setInput(xml, "UTF-8");

			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					versionlist = new ArrayList<Version>();
					break;
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					// Same walk as readFirmwareXML, keyed on version, code and updatetype tags.
					if (tag.equalsIgnoreCase("version")) {
						item = new Version();
					} else if (item != null) {
						if (tag.equalsIgnoreCase("code")) {
							item.setCode(pullParser.nextText());
						} else if (tag.equalsIgnoreCase("updatetype")) {
							// A failure while reading or setting the update type is swallowed, so
							// the version can still be added without it.
							try {
								item.setUpdatetype(pullParser.nextText());
							} catch (Exception e) {

							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (pullParser.getName().equalsIgnoreCase("version")
							&& item != null) {
						versionlist.add(item);
						item = null;
					}
					break;
				}
				event = pullParser.next();
			}
			xml.close();
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(xml);
			return null;
		}
		return versionlist;
	}

	/**
	 * Closes the stream after a failed parse; a null stream or a failing close is ignored.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (IOException ignored) {
		}
	}
}
