/*
 * Turns one marked-up string into a styled TextView. getNative splits the source on the CCCCC
 * marker and renders each piece as plain, bold, italic or link text into one spannable. It
 * attaches click spans that forward to the control's listener, and sets bare image URLs aside as
 * NativeImage controls that plusData hands to the caller. Colors, typeface and special texts are
 * static and shared by all instances. The constructor builds the view at once, so these must be
 * set before an instance is created to affect its first styling.
 */
package dn.library.news.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import dn.library.news.ILinkListener;
import dn.library.news.TextSizeManager;
import dn.library.news.option.TextFormat;
import dn.library.utility.DNUtility;

import java.util.ArrayList;

public class NativeText extends NativeControl<TextView> {
	/**
	 * Static, so a color setter changes the color of every NativeText styled afterwards, but not
	 * of views already colored.
	 */
	private static int TEXT_COLOR_NORMAL = Color.parseColor("#3C3C3C");
	private static int TEXT_COLOR_THUMBNAIL = Color.parseColor("#7A7A7A");
	private static int TEXT_COLOR_SPECIAL = Color.parseColor("#4B4B4B");

	private static int TEXT_COLOR_TITLE = Color.parseColor("#212121");
	private static int TEXT_COLOR_LEAD = Color.parseColor("#585858");
	private static int TEXT_COLOR_TIME = Color.parseColor("#888888");

	private static Typeface CUSTOM_TYPEFACE = null;
	/**
	 * Stays null until setSpecialTexts is called; while null, no text is treated as special.
	 */
	private static ArrayList<String> SPECIAL_TEXTS;

	private TextSizeManager.SizeType mSizeType = TextSizeManager.SizeType.NORMAL;
	private ArrayList<NativeControl> mOtherData;

	public NativeText(Context context, String source) {
		super(context, source);

		mOtherData = new ArrayList<NativeControl>();
		getNative();
	}

	public static void setTypeFace(Typeface typeface) {
		NativeText.CUSTOM_TYPEFACE = typeface;
	}

	public static int getTextColorNormal() {
		return TEXT_COLOR_NORMAL;
	}

	public static int getTextColorThumbnail() {
		return TEXT_COLOR_THUMBNAIL;
	}

	public static int getTextColorSpecial() {
		return TEXT_COLOR_SPECIAL;
	}

	public static int getTextColorTitle() {
		return TEXT_COLOR_TITLE;
	}

	public static int getTextColorLead() {
		return TEXT_COLOR_LEAD;
	}

	public static int getTextColorTime() {
		return TEXT_COLOR_TIME;
	}

	public static void setTextColorNormal(int color) {
		TEXT_COLOR_NORMAL = color;
	}

	public static void setTextColorThumbnail(int color) {
		TEXT_COLOR_THUMBNAIL = color;
	}

	public static void setTextColorSpecial(int color) {
		TEXT_COLOR_SPECIAL = color;
	}

	public static void setTextColorTitle(int color) {
		TEXT_COLOR_TITLE = color;
	}

	public static void setTextColorLead(int color) {
		TEXT_COLOR_LEAD = color;
	}

	public static void setTextColorTime(int color) {
		TEXT_COLOR_TIME = color;
	}

	public static void setSpecialTexts(String... specialTexts) {
		// Each call replaces the whole list; a null array leaves it empty rather than null.
		SPECIAL_TEXTS = new ArrayList<String>();
		if (specialTexts != null) {
			for (String text : specialTexts) {
				SPECIAL_TEXTS.add(text);
			}
		}
	}

	public void setTextSize(TextSizeManager.SizeType type) {
		mSizeType = type;

		// INSIDE_TABLE uses the thumbnail color; NativeTable may recolor such texts afterwards.
		switch (mSizeType) {
		case NORMAL:
			mNative.setTextColor(TEXT_COLOR_NORMAL);
			break;
		case INSIDE_TABLE:
			mNative.setTextColor(TEXT_COLOR_THUMBNAIL);
			break;
		case SPECIAL:
			mNative.setTextColor(TEXT_COLOR_SPECIAL);
			break;
		case TITLE:
			mNative.setTextColor(TEXT_COLOR_TITLE);
			break;
		case LEAD:
			mNative.setTextColor(TEXT_COLOR_LEAD);
			break;
		case TIME:
			mNative.setTextColor(TEXT_COLOR_TIME);
			break;
		default:
			break;
		}

		updateTextSize();
	}

	public void plusData(ArrayList<NativeControl> bigData) {
		// Appends the image controls found while parsing to the caller's list; this text keeps its
		// own references to them.
		for (NativeControl c : mOtherData) {
			bigData.add(c);
		}
	}

	@Override
	public void updateTextSize() {
		if (mNative != null) {
			mNative.setTextSize(TextSizeManager.getSizeWithType(mSizeType));
		}
	}

	// GET A TITLE VIEW IN STYLE
	public static NativeText getTitleView(Context context, String content) {
		NativeText text = new NativeText(context, content);
		// The size type set here replaces whatever getNative chose, including SPECIAL.
		text.setTextSize(TextSizeManager.SizeType.TITLE);
		return text;
	}

	// GET A LEAD VIEW IN STYLE
	public static NativeText getLeadView(Context context, String content) {
		// The content is prefixed with the -_B_- marker, which the bold branch removes.
		NativeText text = new NativeText(context, "-_B_-" + content);
		text.setTextSize(TextSizeManager.SizeType.LEAD);
		return text;
	}

	// GET A TIME VIEW IN STYLE
	public static NativeText getTimeView(Context context, String content) {
		NativeText text = new NativeText(context, content);
		text.setTextSize(TextSizeManager.SizeType.TIME);
		return text;
	}

	@SuppressWarnings("deprecation")
	@Override
	public TextView getNative() {
		if (mNative == null) {
			mNative = new TextView(mContext);

			if (CUSTOM_TYPEFACE != null) {
				mNative.setTypeface(CUSTOM_TYPEFACE);
			}

			// This size is overwritten by the setTextSize call at the end of this block.
			mNative.setTextSize(10);

			mNative.setLineSpacing(DNUtility.dpToPixel(3), 1);

			// check alignment
			if (mSource.startsWith("-_RIGHT_-")) {
				mSource = mSource.replaceAll("-_RIGHT_-", "");
				mNative.setGravity(Gravity.RIGHT);
			}

			// Pieces are taken before mSource loses the marker. From here on, mSource only serves
			// the emptiness check and is replaced by the shown text at the end.
			String[] data = mSource.split("CCCCC");
			mSource = mSource.replaceAll("CCCCC", " ");
			if (mSource.trim().length() > 0) {
				SpannableStringBuilder builder = new SpannableStringBuilder();

				ArrayList<HyperLink> hyperLinks = new ArrayList<HyperLink>();
				// Where the built text stood when each link was added; its label comes after that.
				ArrayList<Integer> linkStarts = new ArrayList<Integer>();

				for (int i = 0; i < data.length; i++) {
					String textTrimming = data[i].trim();
					String nextTextTrimming;

					if (i + 1 < data.length) {
						nextTextTrimming = data[i + 1].trim();
					} else {
						nextTextTrimming = "";
					}

					if (textTrimming.length() > 0) {
						switch (getTextType(textTrimming)) {
						case LINK:
							// After the markers are stripped, the rest is split on DDDDD. A link
							// needs exactly two parts with a non-blank second part, which is
							// appended as the visible label. Example: "urlDDDDDRead" gives "url"
							// and "Read".
							String[] holder = textTrimming.replaceAll("-_A_-", "").replaceAll("-_B_-", "").replaceAll("-_I_-", "").split("DDDDD");
							if (holder.length == 2 && holder[1].trim().length() > 0) {
								linkStarts.add(builder.length());
								hyperLinks.add(new HyperLink(new ILinkListener() {
									@Override
									public void onLinkClicked(String link) {
										if (mListener != null) {
											mListener.onLinkClicked(link);
										}
									}
								}, holder[0], holder[1]));

								// A space goes before the label only when the text built so far
								// has non-whitespace; one space always follows it.
								builder.append((builder.toString().trim().length() == 0 ? "" : " ") + holder[1] + " ");
							} else {
								String cleanText = textTrimming.replaceAll("DDDDD", "").replaceAll("-_A_-", "").trim();

								mSource = mSource.replaceAll("DDDDD", "").replaceAll("-_A_-", "").trim();

								// Fallback for a piece without a valid label. An http URL ending
								// in jpg, jpeg, gif or png, in any letter case, becomes a separate
								// image and is removed from mSource. Any other http URL becomes a
								// link with a fixed label. A file URL is shown as plain text.
								// Anything else is dropped.
								if (cleanText.trim().length() > 0 && (cleanText.trim().startsWith("http") || cleanText.trim().startsWith("file"))) {
									if (cleanText.startsWith("http")) {
										if (cleanText.toLowerCase().endsWith("jpg") || cleanText.toLowerCase().endsWith("jpeg") || cleanText.toLowerCase().endsWith("gif")
												|| cleanText.toLowerCase().endsWith("png")) {
											mSource = mSource.replace(cleanText, "").trim();
											mOtherData.add(new NativeImage(mContext, cleanText));
										} else {
											linkStarts.add(builder.length());
											hyperLinks.add(new HyperLink(new ILinkListener() {
												@Override
												public void onLinkClicked(String link) {
													if (mListener != null) {
														mListener.onLinkClicked(link);
													}
												}
											}, cleanText, "Xem thêm"));

											builder.append(" Xem thêm ");
										}
									} else {
										builder.append(cleanText);
									}
								}
							}
							break;
						case BOLD:
							// The text is HTML-escaped before being wrapped in b tags, so markup
							// inside it shows literally. A non-breaking space goes before it
							// unless the builder is empty, and after it unless the next piece is
							// empty or starts with a period or comma. Example: pieces "-_B_-Hello"
							// and ", world" render as a bold "Hello" directly followed by ",
							// world".
							builder.append(Html.fromHtml((builder.length() == 0 ? "" : "&nbsp;") + "<b>" + TextUtils.htmlEncode(textTrimming.replaceAll("-_B_-", "")) + "</b>"
									+ (nextTextTrimming.length() == 0 || nextTextTrimming.startsWith(".") || nextTextTrimming.startsWith(",") ? "" : "&nbsp;")));
							break;
						case ITALIC:
							builder.append(Html.fromHtml((builder.length() == 0 ? "" : "&nbsp;") + "<i>" + TextUtils.htmlEncode(textTrimming.replaceAll("-_I_-", "")) + "</i>"
									+ (nextTextTrimming.length() == 0 || nextTextTrimming.startsWith(".") || nextTextTrimming.startsWith(",") ? "" : "&nbsp;")));
							break;
						default:
							builder.append(textTrimming);
							break;
						}
					}
				}

				// set hyperLink
				int link = 0;
				// Example: two plain http links both get the fixed label. The second search starts
				// past the first label, so each span lands on its own label.
				for (HyperLink hyperLink : hyperLinks) {
					// Each span goes on the first occurrence of the link's text from where the
					// link was added.
					int index = builder.toString().indexOf(hyperLink.getText(), linkStarts.get(link++));
					// With EXCLUSIVE_INCLUSIVE, text inserted right after a label would join its
					// span, but text inserted right before would not.
					builder.setSpan(hyperLink, index, index + hyperLink.getText().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}

				mNative.setText(builder, TextView.BufferType.SPANNABLE);
				// LinkMovementMethod is what makes the click spans respond to taps.
				mNative.setMovementMethod(LinkMovementMethod.getInstance());

				// mSource becomes the trimmed displayed text. It must equal a special-text entry
				// exactly, case included, to switch the size type to SPECIAL.
				mSource = mNative.getText().toString().trim();

				if (SPECIAL_TEXTS != null && SPECIAL_TEXTS.contains(mSource)) {
					mSizeType = TextSizeManager.SizeType.SPECIAL;
				}
			}

			// This runs even for blank source, so every view gets a color and a size.
			setTextSize(mSizeType);
		}
		return super.getNative();
	}

	private TextFormat getTextType(String text) {
		// Tags are checked in the order link, bold, italic, and only as a prefix. A piece starting
		// with the link tag is therefore a link, whatever follows.
		if (text.startsWith(TextFormat.LINK.getTag())) {
			return TextFormat.LINK;
		} else if (text.startsWith(TextFormat.BOLD.getTag())) {
			return TextFormat.BOLD;
		} else if (text.startsWith(TextFormat.ITALIC.getTag())) {
			return TextFormat.ITALIC;
		} else {
			return TextFormat.NORMAL;
		}
	}
}
