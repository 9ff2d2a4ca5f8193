/*
 * Holds one push notification's fields and builds an instance from a JSON object.
 * parserObjNotification keeps the raw JSON text in mData and fills each field from the key named
 * by the matching constant. The link is read from the "url" key.
 */
package com.dortero.news.pnpn;

import org.json.JSONObject;

public class ObjNotification {

	private String mUserID = null;

	public void setUserID(String userid) {
		mUserID = userid;
	}

	public String getUserID() {
		return mUserID;
	}

	public static final String NOTIFCATION_USER_ID = "userid";

	private int mType;

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public static final String NOTIFCATION_TYPE = "type";

	private int mID;

	public void setID(int id) {
		mID = id;
	}

	public int getID() {
		return mID;
	}

	public static final String NOTIFCATION_ID = "id";

	private String mTitle;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public static final String NOTIFCATION_TITLE = "title";

	private String mIcon;

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getIcon() {
		return mIcon;
	}

	public static final String NOTIFCATION_ICON = "icon";

	private String mLink;

	public void setLink(String link) {
		mLink = link;
	}

	public String getLink() {
		return mLink;
	}

	public static final String NOTIFCATION_LINK = "url";

	private String mMessage;

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public static final String NOTIFCATION_MESSAGE = "message";

	public static ObjNotification parserObjNotification(JSONObject json) {
		ObjNotification obj = new ObjNotification();
		obj.mData = json.toString();
		try {
			// The id, icon, url, message and type keys are all required. A missing key makes
			// getString throw, and a non-numeric id or type makes parseInt throw; for example, an
			// id of "12" gives 12, but "abc" ends in the catch.
			obj.setID(Integer.parseInt(json.getString(NOTIFCATION_ID)));
			obj.setIcon(json.getString(NOTIFCATION_ICON));
			obj.setLink(json.getString(NOTIFCATION_LINK));
			obj.setMessage(json.getString(NOTIFCATION_MESSAGE));
			obj.setType(Integer.parseInt(json.getString(NOTIFCATION_TYPE)));

			// The userid and title keys are optional, so when they are absent those fields stay
			// null.
			if (json.has(NOTIFCATION_USER_ID))
				obj.setUserID(json.getString(NOTIFCATION_USER_ID));

			if (json.has(NOTIFCATION_TITLE))
				obj.setTitle(json.getString(NOTIFCATION_TITLE));
		} catch (Exception e) {
			// Any failure discards the partly filled instance, so the caller receives null rather
			// than a half-built notification.
			obj = null;
		}
		return obj;
	}

	public String mData = null;

}
