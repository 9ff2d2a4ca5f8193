/*
 * Turns article HTML into a list of native controls in two stages. getCleanHtml uses Jsoup to
 * rewrite links, bold and italic runs, right-aligned paragraphs, top-level tables, images and
 * iframes into plain-text markers from Constants. addNativeControls then splits the resulting text
 * on SPLIT_1 and builds a control for each segment according to its leading tag. The markers are
 * ordinary text, so they survive the Html.fromHtml conversion that strips the real tags.
 */
package dn.library.news;

import android.content.Context;
import android.text.Html;

import dn.library.news.control.NativeControl;
import dn.library.news.control.NativeFrame;
import dn.library.news.control.NativeImage;
import dn.library.news.control.NativeTable;
import dn.library.news.control.NativeText;
import dn.library.news.option.NativeType;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class NativeHelper {

	/**
	 * The passes run in a fixed order. Links are rewritten before bold and italic, because
	 * replacing a bold element keeps only its text and would lose a link's href. Tables are
	 * handled before the image pass, so images inside converted tables already carry SPLIT_2
	 * markers.
	 */
	private static final String getCleanHtml(String dataHtml) {
		Document doc = Jsoup.parse(dataHtml);
		Element body = doc.select("body").first();
		Elements paragraphs = doc.select("p");
		for (Element p : paragraphs) {
			String align = (p.hasAttr("style") && p.attr("style")
					.contains("right"))
					|| (p.hasAttr("align") && p.attr("align").contains(
							"right")) ? Constants.ALIGN_RIGHT : "";
			// In a right-aligned paragraph, the bold and italic tags become SPLIT_3 markers, every
			// break variant is normalised to <br/>, and ALIGN_RIGHT is added after each break. For
			// example, a<br>b becomes <div><br/>ALIGN_RIGHT a<br/>ALIGN_RIGHT b</div>.
			if (align.length() > 0) {
				String value = p
						.html()
						.replaceAll("<b>", Constants.SPLIT_3 + Constants.TAG_B)
						.replaceAll("</b>", " " + Constants.SPLIT_3)
						.replaceAll("<strong>",
								Constants.SPLIT_3 + Constants.TAG_B)
						.replaceAll("</strong>", " " + Constants.SPLIT_3)
						.replaceAll("<i>", Constants.SPLIT_3 + Constants.TAG_I)
						.replaceAll("</i>", " " + Constants.SPLIT_3)
						.replaceAll("<em>", Constants.SPLIT_3 + Constants.TAG_I)
						.replaceAll("</em>", " " + Constants.SPLIT_3);
				value = "<div><br/>"
						+ align
						+ value.replaceAll("<br >", "<br>")
								.replaceAll("<br>", "<br/>")
								.replaceAll("<br />", "<br/>")
								.replaceAll("<br/>",
										"<br/>" + align)
						+ "</div>";

				Element div = Jsoup.parse(value)
						.select("div").first();
				p.replaceWith(div);
			}
		}
		Elements a = doc.select("a");
		for (Element e : a) {
			try {
				if (e.text().trim().length() > 0) {
					// Only links whose href starts with "http" keep their target, written as
					// SPLIT_3, TAG_A, href, SPLIT_4, text, a space, SPLIT_3. Other links keep only
					// their text. Links with blank text are left as they are.
					String html = e.attr("href").startsWith("http") ? Constants.SPLIT_3
							+ Constants.TAG_A
							+ e.attr("href")
							+ Constants.SPLIT_4
							+ e.text()
							+ " " + Constants.SPLIT_3
							: e.text();
					html = "<font>" + html + "</font>";

					Element font = Jsoup.parse(html).select("font")
							.first();
					e.replaceWith(font);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// View bold -> remove <b>abc</b>
		Elements b = doc.select("b");
		for (Element e : b) {
			try {
				// Elements that contain an iframe or image are skipped, because text() would drop
				// that media before the image and iframe passes below can reach it.
				if (!e.outerHtml().contains("iframe")
						&& !e.outerHtml().contains("<img")) {
					e.replaceWith(Jsoup.parse(
							"<font>" + Constants.SPLIT_3
									+ Constants.TAG_B + e.text()
									+ " " + Constants.SPLIT_3 + "</font>")
							.select("font").first());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		Elements strong = doc.select("strong");
		for (Element e : strong) {
			try {
				if (!e.outerHtml().contains("iframe")
						&& !e.outerHtml().contains("<img")) {
					e.replaceWith(Jsoup.parse(
							"<font>" + Constants.SPLIT_3
									+ Constants.TAG_B + e.text()
									+ " " + Constants.SPLIT_3 + "</font>")
							.select("font").first());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// View italic -> remove <i>abc</i>
		Elements i = doc.select("i");
		for (Element e : i) {
			try {
				if (!e.outerHtml().contains("iframe")
						&& !e.outerHtml().contains("<img")) {
					e.replaceWith(Jsoup.parse(
							"<font>" + Constants.SPLIT_3
									+ Constants.TAG_I + e.text()
									+ " " + Constants.SPLIT_3 + "</font>")

							.select("font").first());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		Elements em = doc.select("em");
		for (Element e : em) {
			try {
				if (!e.outerHtml().contains("iframe")
						&& !e.outerHtml().contains("<img")) {
					e.replaceWith(Jsoup.parse(
							"<font>" + Constants.SPLIT_3
									+ Constants.TAG_I + e.text()
									+ " " + Constants.SPLIT_3 + "</font>")
							.select("font").first());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		Elements table = doc.select("table");
		for (Element e : table) {
			// Only tables directly under body are flattened here. getTable folds any tables nested
			// inside them into their cells.
			if (e.parentNode() == body) {
				e.replaceWith(Jsoup
						.parse(getTable(e))
						.select("div").first());
			}
		}

		// Each image or iframe becomes a div bracketed by SPLIT_1, holding only its type tag and
		// src. The later split on SPLIT_1 therefore gives it a segment of its own.
		Elements images = doc.select("img");
		for (Element e : images) {
			e.replaceWith(Jsoup.parse(
					"<div>" + Constants.SPLIT_1
							+ Constants.TAG_IMAGE
							+ e.attr("src") + Constants.SPLIT_1
							+ "</div>").select("div").first());
		}
		Elements frame = doc.select("iframe");
		for (Element e : frame) {
			e.replaceWith(Jsoup.parse(
					"<div>" + Constants.SPLIT_1
							+ Constants.TAG_FRAME
							+ e.attr("src") + Constants.SPLIT_1
							+ "</div>").select("div").first());
		}
		return doc.outerHtml().replaceAll("&lt;#root&gt;", "");
	}

	/**
	 * Builds the table marker text. TAG_TABLE opens it, rows after the first are prefixed with
	 * TAG_ROW, and cells after the first in a row are prefixed with TAG_COLUMN. For example, a 2x2
	 * table with cells a, b, c, d gives SPLIT_1 TAG_TABLE a TAG_COLUMN b TAG_ROW c TAG_COLUMN d
	 * SPLIT_1. Only td cells are read.
	 */
	private static final String getTable(Element e) {
		String table = "<div>" + Constants.SPLIT_1 + Constants.TAG_TABLE;

		Elements etable = e.select("table");
		for (Element table1 : etable) {

			// A table nested inside e (e itself matches by equal outer HTML) is first replaced by
			// its flattened text. This stops its rows from being counted again in the loop below.
			if (!e.outerHtml().equals(table1.outerHtml())) {
				String t = getNativeString(table1.outerHtml(),
						Constants.TAG_ROW);

				Element div = Jsoup.parse("<div>" + t + "</div>")
						.select("div").first();
				if (div != null) {
					table1.replaceWith(div);
				}
			}

		}

		int rowNumber = 0;
		for (Element ele : e.select("tr")) {
			String row = rowNumber > 0 ? Constants.TAG_ROW : "";
			int columnNumber = 0;
			for (Element td : ele.select("td")) {
				String column = (columnNumber > 0 ? Constants.TAG_COLUMN : "");
				column = column + getNativeString(td.outerHtml(), Constants.SPLIT_2);
				row = row + column;
				columnNumber++;
			}
			table = table + row;
			rowNumber++;
		}
		return table + Constants.SPLIT_1 + "</div>";

	}

	/**
	 * Flattens an HTML fragment to plain text. Links with text become the SPLIT_3 marker form or
	 * bare text, each image becomes tagShortCut, TAG_IMAGE and src closed by tagShortCut, and
	 * Html.fromHtml drops the rest of the markup.
	 */
	private static final String getNativeString(String html, String tagShortCut) {
		Document doc = Jsoup.parse(html);

		Elements a = doc.select("a");
		for (Element e : a) {
			if (e.text().trim().length() > 0) {
				if (e.attr("href").startsWith("http")) {
					String html1 = "<div>" + Constants.SPLIT_3 + Constants.TAG_A
							+ e.attr("href") + Constants.SPLIT_4 + e.text()
							+ " " + Constants.SPLIT_3 + "</div>";
					e.replaceWith(Jsoup.parse(html1).select("div").first());
				} else {
					String html1 = "<div>" + e.text() + "</div>";

					e.replaceWith(Jsoup.parse(html1).select("div").first());
				}

			}

		}

		Elements images = doc.select("img");
		for (Element e : images) {
			e.replaceWith(Jsoup.parse(
					"<div>" + tagShortCut + Constants.TAG_IMAGE
							+ e.attr("src") + tagShortCut + "</div>").select(
					"div").first());
		}

		return Html.fromHtml(doc.outerHtml()).toString();
	}

	/**
	 * Checks the segment's prefix against the tags of image, table and frame, in that order.
	 * Anything else is treated as TEXT.
	 */
	private static final NativeType getType(String data) {
		NativeType type = NativeType.TEXT;
		if (data.startsWith(NativeType.IMAGE.getTag())) {
			type = NativeType.IMAGE;
		} else if (data.startsWith(NativeType.TABLE.getTag())) {
			type = NativeType.TABLE;
		} else if (data.startsWith(NativeType.FRAME.getTag())) {
			type = NativeType.FRAME;
		}
		return type;
	}

	/**
	 * Returns null if any step throws. Returns an empty list when no segment has content.
	 */
	public static final ArrayList<NativeControl> getNativeControls(
			Context context, String html) {
		try {
			ArrayList<NativeControl> data = new ArrayList<NativeControl>();
			String cleanHtml = getCleanHtml(html);
			String normalHtml = Html.fromHtml(cleanHtml).toString();

			addNativeControls(context, data, normalHtml, Constants.SPLIT_1);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final void addNativeControls(Context context,
			ArrayList<NativeControl> data, String html, String splitSource) {
		// split treats splitSource as a regular expression; the SPLIT constants are plain letters,
		// so they match literally.
		String[] segments = html.split(splitSource);
		for (String s : segments) {
			NativeControl c = null;
			String textData = s.trim();
			// Segments that are empty or contain only SPLIT_3 markers are skipped.
			if (textData.replaceAll(Constants.SPLIT_3, "").length() > 0) {
				switch (getType(textData)) {
				case IMAGE:
					c = new NativeImage(context, textData);
					break;
				case TABLE:
					c = new NativeTable(context, textData);
					break;
				case FRAME:
					c = new NativeFrame(context, textData);
					break;
				case TEXT:
					// At the top level, each line of text with content becomes its own NativeText,
					// and plusData runs even when that line is not added. c stays null here, so
					// the block below is skipped.
					if (splitSource.equals(Constants.SPLIT_1)) {
						String[] arr = textData.split("\n");
						for (String ar : arr) {
							if (ar.replaceAll(Constants.SPLIT_3, "").length() > 0) {
								NativeText txt = new NativeText(context, ar);
								if (txt.getSource().length() > 0) {
									data.add(txt);
								}
								txt.plusData(data);
							}
						}
					} else {
						c = new NativeText(context, textData);
					}
					break;
				default:
					break;
				}

			}
			if (c != null) {
				// Under SPLIT_2, a control is added even when its source is empty; at other
				// levels, empty controls are dropped.
				if (splitSource.equals(Constants.SPLIT_2)
						|| c.getSource().length() > 0) {
					data.add(c);
				}

				if (c instanceof NativeText) {
					((NativeText) c).plusData(data);
				}
			}
		}
	}
}
