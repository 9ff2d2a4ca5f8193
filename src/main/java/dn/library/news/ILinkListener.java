/*
 * Declares a single callback that receives one string value.
 */
package dn.library.news;

public interface ILinkListener {
	void onLinkClicked(String value);
}
