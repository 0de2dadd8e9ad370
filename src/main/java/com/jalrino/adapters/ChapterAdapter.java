/*
 * Shows a story's chapters as list rows, each with a header WebView, a page counter and one
 * collapsible WebView per content section, styled from static settings shared by all instances.
 * The constructor turns those settings into two HTML prefixes: head for the chapter header and
 * headContent for each section. getView later completes them with the chapter or section text and
 * closing tags. getView inflates a new row every time, adds a toggle button and WebView per
 * ChapterContent, and wires the page and display buttons to an optional
 * ViewChapterActionBarListener. Download and refresh buttons call back into the hosting activity,
 * which must be the online or downloaded story screen respectively.
 */
package com.jalrino.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.data.Chapter;
import com.jalrino.data.ChapterContent;
import com.jalrino.data.Story;
import com.jalrino.tangthuvien.R;
import com.jalrino.tangthuvien.ShowStoryDownloadedActivity;
import com.jalrino.tangthuvien.ShowStoryOnlineActivity;
import com.jalrino.ui.CustomMenuDialog;
import com.jalrino.ui.ViewChapterActionBarListener;
import com.jalrino.utils.MyFileUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ChapterAdapter extends ArrayAdapter<Chapter> {

	Activity context;
	int layoutId;
	ArrayList<Chapter> chapters;
	String head, headContent;
	/**
	 * Static style fields are shared by every ChapterAdapter. The HTML prefixes read them once in
	 * the constructor, while getView reads the button colours, text size and typeface live, so a
	 * change only reaches the WebViews through a new adapter.
	 */
	public static String font = CustomMenuDialog.fonts[0];
	public static boolean isJustify = true;
	public static int textSize = 18;
	public static int background_button = R.drawable.bg_button_1_selector;
	public static int background_button_open = R.drawable.bg_button_1_selector;
	public static int textColor = R.color.style_text_1;
	public static int background_color = R.color.style_bg_1;
	public static int textStyle = Typeface.NORMAL;
	/**
	 * Prefix for the page counter; for example, chapter 5 with a maxChapter of 120 displays "Trang
	 * 5 | 120".
	 */
	public final static String suffixChapter = "Trang ";
	ViewChapterActionBarListener listener;
	int maxChapter;
	Story story;
	boolean isOnline;

	public ChapterAdapter(Activity context, int layoutId,
			ArrayList<Chapter> arr, int maxChapter, boolean isOnline,
			Story story) {
		super(context, layoutId, arr);
		this.context = context;
		this.layoutId = layoutId;
		this.chapters = arr;
		this.maxChapter = maxChapter;
		this.isOnline = isOnline;
		this.story = story;

		// Set default style sheet
		String strJustify;
		String strTextColor, strBackgroundColor;
		String strTextSize;
		String strFontFamily;
		String strStyle;
		String strWeight;

		// Resource ids are turned into CSS hex strings because the WebView styling is plain text,
		// while the same ids serve as background resources for the native views.
		switch (background_color) {
		case R.color.style_bg_1:
			strBackgroundColor = "#ebebeb";
			break;

		case R.color.style_bg_2:
			strBackgroundColor = "#252525";
			break;

		case R.color.style_bg_3:
			strBackgroundColor = "#ebebeb";
			break;

		case R.color.style_bg_4:
			strBackgroundColor = "#252525";
			break;

		default:
			strBackgroundColor = "#ebebeb";
			break;
		}

		switch (textColor) {
		case R.color.style_text_1:
			strTextColor = "#02612f";
			break;

		case R.color.style_text_2:
			strTextColor = "#ae7878";
			break;

		case R.color.style_text_3:
			strTextColor = "#000000";
			break;

		case R.color.style_text_4:
			strTextColor = "#f4f5f3";
			break;

		default:
			strTextColor = "#FF13712A";
			break;
		}

		// Maps textSize to an HTML font size attribute: 16 gives "3", 18 gives "4", and any other
		// value, such as 20, gives "5".
		switch (textSize) {
		case 16:
			strTextSize = "3";
			break;

		case 18:
			strTextSize = "4";
			break;

		default:
			strTextSize = "5";
			break;
		}

		if (isJustify) {
			strJustify = "justify";
		} else {
			strJustify = "left";
		}

		// textStyle is a Typeface style, which is why getView passes it straight to setTypeface.
		switch (textStyle) {
		case Typeface.NORMAL:
			strWeight = "normal";
			strStyle = "normal";
			break;
		case Typeface.BOLD:
			strWeight = "bold";
			strStyle = "normal";
			break;
		case Typeface.ITALIC:
			strWeight = "normal";
			strStyle = "italic";
			break;
		// Any other style, such as Typeface.BOLD_ITALIC, becomes bold italic.
		default:
			strWeight = "bold";
			strStyle = "italic";
			break;
		}

		strFontFamily = font;

		String bbcode_containerCSS = ".bbcode_container{margin-top:5px; display:block;}";
		String bbcode_quoteCSS = ".bbcode_quote{margin-bottom:10px; border-radius:5px; border:2px solid "
				+ strTextColor + "; position:relative; top: 0px;}";
		String quote_containerCSS = ".quote_container{padding:5px 10px 5px 10px;}";
		String bbcode_postedbyCSS = ".bbcode_postedby img{display:none;}";

		// head leaves a <font> and one <span> open, which getView closes after appending the
		// chapter title. Unlike headContent, it also carries the bbcode quote rules, with the
		// quote border drawn in the text colour.
		head = "<html><head>"
				+ "<style>"
				+ "body{margin:0;line-height:1.6;background-color:"
				+ strBackgroundColor
				+ ";color:"
				+ strTextColor
				+ ";text-align:"
				+ strJustify
				+ ";font-style:"
				+ strStyle
				+ ";font-weight:"
				+ strWeight
				+ "}"
				+ "a:link{color:#39b54a}a:visited{color:#FF13712A}a:active{color:#FF13712A}"
				+ "span{font-family: " + strFontFamily + "}"
				+ bbcode_containerCSS
				+ bbcode_quoteCSS
				+ quote_containerCSS
				+ bbcode_postedbyCSS
				+ "</style>" + "</head><body>";

		String contentHeader = "<font size='"
				+ strTextSize
				+ "'>"
				+ "<span><center style='margin-top:5px;margin-bottom:15px'><span>-----o0o-----</span></center>";
		head += contentHeader;

		// headContent repeats the body and link rules without the bbcode rules and ends with a
		// shorter divider, again leaving <font> and <span> open for each section's text.
		headContent = "<html><head>"
				+ "<style>"
				+ "body{margin:0;line-height:1.6;background-color:"
				+ strBackgroundColor
				+ ";color:"
				+ strTextColor
				+ ";text-align:"
				+ strJustify
				+ ";font-style:"
				+ strStyle
				+ ";font-weight:"
				+ strWeight
				+ "}"
				+ "a:link{color:#39b54a}a:visited{color:#FF13712A}a:active{color:#FF13712A}"
				+ "span{font-family: " + strFontFamily + "}"
				+ "</style>"
				+ "</head><body>"
				+ "<font size='"
				+ strTextSize
				+ "'>"
				+ "<span><center><span>----------</span></center>";

	}

	/**
	 * Until a listener is set, the page and display buttons do nothing.
	 */
	public void setOnActionBarListener(ViewChapterActionBarListener listener) {
		this.listener = listener;
	}

	/**
	 * A row is inflated on every call and convertView is ignored, since the section buttons and
	 * WebViews are added dynamically to layout_content and a reused row would already hold an
	 * earlier chapter's views.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View row = inflater.inflate(layoutId, null);

		if (chapters.size() > 0 && position >= 0) {

			final LinearLayout layoutContainer = (LinearLayout) row
					.findViewById(R.id.container);
			final LinearLayout layoutContent = (LinearLayout) row
					.findViewById(R.id.layout_content);
			TextView tvChapterNumber = (TextView) row
					.findViewById(R.id.tv_chapternumber);
			WebView webViewHeader = (WebView) row.findViewById(R.id.webview);
			ImageButton btnDenTrang = (ImageButton) row
					.findViewById(R.id.btn_dentrang);
			ImageButton btnHienThi = (ImageButton) row
					.findViewById(R.id.btn_hienthi);
			ImageButton btnRefresh = (ImageButton) row
					.findViewById(R.id.btn_refresh);
			ImageButton btnDownload = (ImageButton) row
					.findViewById(R.id.btn_download);

			layoutContainer.setBackgroundResource(background_color);
			final Chapter chapter = chapters.get(position);
			// Online rows offer download and hide refresh; downloaded rows do the reverse.
			if (isOnline) {
				btnRefresh.setVisibility(View.GONE);
			} else {
				btnDownload.setVisibility(View.GONE);
			}
			tvChapterNumber.setText(suffixChapter + chapter.getChapterNumber()
					+ " | " + maxChapter);
			String firstName = "";
			for (int k = 0; k < chapter.getContent().size(); k++) {
				ChapterContent content = chapter.getContent().get(k);

				// firstName is the title of the first section. Only sections with that title,
				// compared ignoring case, start expanded; the rest start hidden.
				if (k == 0) {
					firstName = content.getTitle();
				}
				final WebView wv = new WebView(context);
				WebSettings setting1 = wv.getSettings();
				setting1.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
				wv.setBackgroundResource(background_color);
				wv.reload();
				wv.setVerticalScrollBarEnabled(false);
				wv.setHorizontalScrollBarEnabled(false);
				wv.loadUrl("file:///android_asset/empty.html");
				wv.loadDataWithBaseURL(
						null,
						headContent + content.getContent() + "</span></font>"
								+ "</body></html>", "text/html", "utf-8", null);
				if (!firstName
						.equalsIgnoreCase(content.getTitle())) {
					wv.setVisibility(View.GONE);
				}

				// Each button is added above its WebView and toggles it. Opening shows the WebView
				// and switches to background_button_open; closing hides it and restores
				// background_button.
				final Button btn = new Button(context);
				btn.setText(content.getTitle().toUpperCase(Locale.US));
				btn.setBackgroundResource(R.drawable.st_item_selector);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 30, 0, 0);
				btn.setLayoutParams(lp);
				btn.setMinWidth(250);
				btn.setTextSize(textSize);
				// textColor is a color resource id, so it is resolved through the resources here
				// rather than used directly.
				btn.setTextColor(context.getResources().getColor(textColor));
				btn.setBackgroundResource(background_button);
				btn.setTypeface(null, textStyle);

				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (wv.getVisibility() == View.GONE) {
							wv.setVisibility(View.VISIBLE);
							wv.refreshDrawableState();
							btn.setBackgroundResource(background_button_open);
							layoutContainer.setBackgroundResource(background_color);
						} else {
							wv.setVisibility(View.GONE);
							btn.setBackgroundResource(background_button);
						}
					}
				});
				layoutContent.addView(btn);
				layoutContent.addView(wv);
			}
			WebSettings setting = webViewHeader.getSettings();
			setting.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
			webViewHeader.setBackgroundResource(background_color);
			webViewHeader.reload();
			webViewHeader.loadUrl("file:///android_asset/empty.html");

			webViewHeader.loadDataWithBaseURL(
					null,
					head + chapter.getTitle() + "</span></font>" + "</body></html>",
					"text/html", "utf-8", null);

			btnDenTrang.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonDenTrangPressed();
					}
				}
			});

			btnHienThi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonHienThiPressed();
					}
				}
			});

			
			btnDownload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The story counts as downloaded when a file named after the story with a .ttv
					// extension exists. Otherwise the hosting ShowStoryOnlineActivity starts the
					// download, so this adapter must be given that activity when isOnline is true.
					if(isExistDownloaded()){
						Toast.makeText(context, "Truyện này đã được tải !", Toast.LENGTH_SHORT).show();
					}else{
						((ShowStoryOnlineActivity) context).download();
					}
					
				}
				
				public boolean isExistDownloaded() {
					return MyFileUtils.isFileExist(story.getName() + ".ttv", false); 
				}
			});
			
			
			// Refresh hands the story name to the hosting ShowStoryDownloadedActivity, so offline
			// adapters must be created with that activity as context.
			btnRefresh.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((ShowStoryDownloadedActivity) context).checkDownload(story.getName());					
				}
			});
		}

		return row;
	}

}
