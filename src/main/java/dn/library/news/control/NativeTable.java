/*
 * Builds a table view from marked-up source text. The constructor strips the table marker and
 * splits the rest into rows and columns. It turns each cell into controls through NativeHelper,
 * then builds the views at once. getNative nests one horizontal LinearLayout per row inside a
 * vertical one, gives every cell an equal share of its row, forwards cell link clicks to the
 * table's listener, and decides the table type from where the first image sits. setTheme and
 * updateTextSize work on those built views, so they rely on getNative having run, which the
 * constructor ensures.
 */
package dn.library.news.control;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import dn.library.news.ILinkListener;
import dn.library.news.NativeHelper;
import dn.library.news.R;
import dn.library.news.TextSizeManager;
import dn.library.news.option.TableTheme;
import dn.library.news.option.TableType;
import dn.library.utility.DNUtility;

import java.util.ArrayList;

public class NativeTable extends NativeControl<LinearLayout> {

	/**
	 * Cell controls per row. Rows that yield no control are left out, so every stored row has at
	 * least one cell.
	 */
	private ArrayList<ArrayList<NativeControl>> mDataRow;
	private TableTheme mTheme = TableTheme.NORMAL;
	private TableType mType = TableType.TEXT;

	private ArrayList<NativeText> mTexts;
	private LinearLayout mVerticalLayout;

	public NativeTable(Context context, String source) {
		super(context, source);

		mSource = source.replaceAll("-_TABLE_-", "");
		mDataRow = new ArrayList<ArrayList<NativeControl>>();
		mTexts = new ArrayList<NativeText>();
		
		// Row markers split the source first, then column markers split each row. Each column's
		// trimmed text may add zero or more controls to the same row list, so a row's size counts
		// controls, not columns.
		String[] itemsRow = mSource.split("-_ROW_-");
		int column = 0;
		for (String itemRow : itemsRow) {
			ArrayList<NativeControl> row = new ArrayList<NativeControl>();
			String[] itemsCol = itemRow.trim().split("-_COLUMN_-");
			for (String itemCol : itemsCol) {
				NativeHelper.addNativeControls(context, row, itemCol.trim(), "BBBBB");
			}

			if (row.size() > 0) {
				mDataRow.add(row);
				column = Math.max(column, row.size());
			}
		}

		getNative();
	}

	public void setTheme(TableTheme theme) {
		mTheme = theme;

		// The border theme shows dividers between rows and puts the border drawable behind the
		// table. Any other theme drops the dividers and uses a white background.
		if (mTheme == TableTheme.BORDER) {
			mVerticalLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			mVerticalLayout.setBackgroundResource(R.drawable.border);
		} else {
			mVerticalLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
			mVerticalLayout.setBackgroundColor(Color.WHITE);
		}

		// update each row a little later
		for (int x = 0; x < mVerticalLayout.getChildCount(); x++) {
			final int i = x;
			// Each row is restyled in its own runnable posted with a delay of 10. The runnable
			// reads mTheme when it runs, so if setTheme is called twice quickly, the last theme
			// wins.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					LinearLayout row = (LinearLayout) mVerticalLayout.getChildAt(i);

					// divider for row
					if (mTheme == TableTheme.BORDER) {
						row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
					} else {
						row.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
					}

					// background color of the cells in this row
					for (int j = 0; j < row.getChildCount(); j++) {
						// Only NEAR_GRAY gives cells a gray background; BORDER and NORMAL cells
						// stay white.
						switch (mTheme) {
						case NEAR_GRAY:
							row.getChildAt(j).setBackgroundColor(Color.parseColor("#F4F4F4"));
							break;
						default:
							row.getChildAt(j).setBackgroundColor(Color.WHITE);
							break;
						}
					}
				}
			}, 10);
		}

		// Text colors follow the table type, not the theme, and replace the INSIDE_TABLE color
		// each text cell got in getNative.
		updateTextFromTheme();
	}

	@Override
	public void updateTextSize() {
		// Each text cell is resized in its own delayed runnable, using the INSIDE_TABLE size type
		// it was given in getNative.
		for (final NativeText text : mTexts) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (text != null) {
						text.updateTextSize();
					}
				}
			}, 10);
		}
	}

	public TableType getType() {
		return mType;
	}

	private void updateTextFromTheme() {
		for (ArrayList<NativeControl> cs : mDataRow) {
			for (NativeControl c : cs) {
				if (c instanceof NativeText) {
					// The thumbnail color is used only for HAS_IMAGE_TOP tables; every other type
					// gets the normal text color.
					if (mType == TableType.HAS_IMAGE_TOP) {
						((TextView) c.getNative()).setTextColor(NativeText.getTextColorThumbnail());
					} else {
						((TextView) c.getNative()).setTextColor(NativeText.getTextColorNormal());
					}
				}
			}
		}
	}

	@Override
	public LinearLayout getNative() {
		if (mNative == null) {
			mNative = new LinearLayout(mContext);
			mNative.setOrientation(LinearLayout.VERTICAL);

			// vertical
			mVerticalLayout = new LinearLayout(mContext);
			mVerticalLayout.setOrientation(LinearLayout.VERTICAL);
			mVerticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			mVerticalLayout.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_vertical));

			// add row
			int i = 0;
			// Only the first NativeImage found sets mType, scanning rows top to bottom and cells
			// left to right. Example: an image at row 0, cell 0 alone in its row gives
			// HAS_IMAGE_TOP. The same image beside a text cell gives HAS_IMAGE_LEFT. A first image
			// in row 1 gives TEXT. A table with no image keeps TEXT.
			boolean isAcceptedSetType = true;
			for (ArrayList<NativeControl> row : mDataRow) {
				// horizontal
				LinearLayout horizontalLayout = new LinearLayout(mContext);
				horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
				horizontalLayout.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_horizontal));
				horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// add cell
				int j = 0;
				for (NativeControl control : row) {
					if (isAcceptedSetType && control instanceof NativeImage) {
						isAcceptedSetType = false;

						// set type
						if (i == 0 && j == 0) {
							if (row.size() == 1) {
								mType = TableType.HAS_IMAGE_TOP;
							} else {
								mType = TableType.HAS_IMAGE_LEFT;
							}
						} else {
							mType = TableType.TEXT;
						}
					}

					// Zero width with weight 1 splits the row evenly: in a three-cell row, each
					// cell gets a third of the width.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.weight = 1;

					control.setLayout(layoutParams);
					// mListener is read at click time, so a table listener set after construction
					// still receives clicks from every cell.
					control.setLinkClickedListener(new ILinkListener() {
						@Override
						public void onLinkClicked(String link) {
							if (mListener != null) {
								mListener.onLinkClicked(link);
							}
						}
					});

					horizontalLayout.addView(control.getNative());

					if (control instanceof NativeText) {
						// Only text cells get 10/5 dp padding and the in-table size type. They are
						// also kept in mTexts for later resizing.
						control.setPadding(DNUtility.dpToPixel(10), DNUtility.dpToPixel(5), DNUtility.dpToPixel(10), DNUtility.dpToPixel(5));
						((NativeText) control).setTextSize(TextSizeManager.SizeType.INSIDE_TABLE);
						mTexts.add(((NativeText) control));
					}

					j++;
				}

				mVerticalLayout.addView(horizontalLayout);

				i++;
			}

			// vertical layout to UI
			mNative.addView(mVerticalLayout);
		}
		return super.getNative();
	}
}
