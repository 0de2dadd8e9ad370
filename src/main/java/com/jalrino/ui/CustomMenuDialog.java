/*
 * Shows a reading-settings dialog for text style, size, alignment, colour scheme, font and
 * brightness. The constructor copies the shared values from ChapterAdapter and the static
 * brightness into instance fields. Each option tap edits only those copies and calls
 * notifyDataChanged to repaint which option looks pressed, while the seek bar also previews
 * brightness on the dialog's own window. Only the OK button writes the copies back through
 * saveConfig, then dismisses and calls the listener; Back or Menu dismiss and drop the edits.
 */
package com.jalrino.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jalrino.adapters.ChapterAdapter;
import com.jalrino.tangthuvien.R;
import com.jalrino.utils.MyUtils;

public class CustomMenuDialog extends Dialog {

	/**
	 * Must be set before OK is pressed; while it is null the OK button saves nothing and leaves
	 * the dialog open.
	 */
	CustomOptionMenuItemSelectedListenter listener = null;

	public void setCustomOptionMenuItemSelectedListenter(CustomOptionMenuItemSelectedListenter listener) {
		this.listener = listener;
	}

	int lighness;

	LinearLayout llTextN,llTextB,llTextI,llTextBI,llSize16, llSize18, llSize20, llStyle1,llStyle2,llStyle3,llStyle4,llAlignJustify,llAlignLeft;

	// pending settings, copied from ChapterAdapter and written back on OK
	int textSize;
	/**
	 * textColor and background_color hold colour resource ids and are read as a pair to decide
	 * which style is active.
	 */
	int textColor;
	int textStyle;
	/**
	 * The style handlers always set both button backgrounds to the same selector.
	 */
	int background_button;
	int background_button_open;
	int background_color;
	boolean isJustify;
	/**
	 * Written by the seek bar as begin_brightness plus a share of the span; it reaches the static
	 * brightness only through saveConfig.
	 */
	float bright;
	String font;
	
	SeekBar mSeekBar;
	
	/**
	 * resetView runs first and clears every option, so exactly one item per group ends up pressed.
	 * Unknown values fall to a default item: a style other than BOLD, ITALIC or BOLD_ITALIC lights
	 * N, and a size other than 16 or 20 (say 17) lights 18.
	 */
	private void notifyDataChanged(){
		resetView();
		switch (textStyle) {
		case Typeface.BOLD:
			llTextB.setBackgroundResource(R.drawable.option_menu_pressed);
			break;
		case Typeface.ITALIC:
			llTextI.setBackgroundResource(R.drawable.option_menu_pressed);
			break;
		case Typeface.BOLD_ITALIC:
			llTextBI.setBackgroundResource(R.drawable.option_menu_pressed);
			break;

		default:
			llTextN.setBackgroundResource(R.drawable.option_menu_pressed);
			break;
		}
		
		switch (textSize) {
		case 16:
			llSize16.setBackgroundResource(R.drawable.option_menu_pressed);
			break;
		
		case 20:
			llSize20.setBackgroundResource(R.drawable.option_menu_pressed);
			break;

		default:
			llSize18.setBackgroundResource(R.drawable.option_menu_pressed);
			break;
		}
		
		if(isJustify){
			llAlignJustify.setBackgroundResource(R.drawable.option_menu_pressed);
		}else{
			llAlignLeft.setBackgroundResource(R.drawable.option_menu_pressed);
		}
		
		// A style matches only when both colours match; style 2's text colour with style 3's
		// background falls through to style 1.
		if(textColor==R.color.style_text_2&&background_color==R.color.style_bg_2){
			llStyle2.setBackgroundResource(R.drawable.option_menu_pressed);
		}else if(textColor==R.color.style_text_3&&background_color==R.color.style_bg_3){
			llStyle3.setBackgroundResource(R.drawable.option_menu_pressed);
		}else if(textColor==R.color.style_text_4&&background_color==R.color.style_bg_4){
			llStyle4.setBackgroundResource(R.drawable.option_menu_pressed);
		}else{
			llStyle1.setBackgroundResource(R.drawable.option_menu_pressed);
		}
	}
	
	private void resetView(){
		llTextN.setBackgroundResource(R.drawable.option_menu_normal);
		llTextB.setBackgroundResource(R.drawable.option_menu_normal);
		llTextI.setBackgroundResource(R.drawable.option_menu_normal);
		llTextBI.setBackgroundResource(R.drawable.option_menu_normal);
		
		llSize16.setBackgroundResource(R.drawable.option_menu_normal);
		llSize18.setBackgroundResource(R.drawable.option_menu_normal);
		llSize20.setBackgroundResource(R.drawable.option_menu_normal);
		
		llStyle1.setBackgroundResource(R.drawable.option_menu_normal);
		llStyle2.setBackgroundResource(R.drawable.option_menu_normal);
		llStyle3.setBackgroundResource(R.drawable.option_menu_normal);
		llStyle4.setBackgroundResource(R.drawable.option_menu_normal);
		
		llAlignJustify.setBackgroundResource(R.drawable.option_menu_normal);
		llAlignLeft.setBackgroundResource(R.drawable.option_menu_normal);
	}
	
	Spinner spinnerFont;
	
	/**
	 * Looks up the option views in the layout set in onCreate, so it must run after
	 * setContentView. The spinner gets the adapter built in the constructor and preselects the
	 * first fonts entry equal to font, ignoring case; with no match setSelection is not called.
	 */
	private void setView(){
		llTextN = (LinearLayout) findViewById(R.id.text_n);
		llTextB = (LinearLayout) findViewById(R.id.text_b);
		llTextI = (LinearLayout) findViewById(R.id.text_i);
		llTextBI = (LinearLayout) findViewById(R.id.text_bi);
		
		llSize16 = (LinearLayout) findViewById(R.id.size_Nho);
		llSize18 = (LinearLayout) findViewById(R.id.size_Vua);
		llSize20 = (LinearLayout) findViewById(R.id.size_Lon);
		
		llStyle1 = (LinearLayout) findViewById(R.id.style_1);
		llStyle2 = (LinearLayout) findViewById(R.id.style_2);
		llStyle3 = (LinearLayout) findViewById(R.id.style_3);
		llStyle4 = (LinearLayout) findViewById(R.id.style_4);
		
		llAlignJustify = (LinearLayout) findViewById(R.id.align_justify);
		llAlignLeft = (LinearLayout) findViewById(R.id.align_left);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		spinnerFont = (Spinner)findViewById(R.id.spinner_font);
		spinnerFont.setAdapter(adapter);
		for(int i=0;i<fonts.length;i++){
			if(fonts[i].equalsIgnoreCase(font)){
				spinnerFont.setSelection(i);
				break;
			}
		}
	}
	
	
	/**
	 * Copies the shared settings so edits stay local until OK. The font adapter is built here
	 * because setView needs it when onCreate runs.
	 */
	public CustomMenuDialog(Activity context) {
		super(context, R.style.CustomDialog);
		this.context = context;
		textSize = ChapterAdapter.textSize;
		textColor = ChapterAdapter.textColor;
		textStyle = ChapterAdapter.textStyle;
		background_button = ChapterAdapter.background_button;
		background_button_open = ChapterAdapter.background_button_open;
		background_color = ChapterAdapter.background_color;
		isJustify = ChapterAdapter.isJustify;
		bright = brightness;
		font = ChapterAdapter.font;
		adapter = new ArrayAdapter<String>(context,
		android.R.layout.simple_spinner_item,
		fonts);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
	}
	Activity context;
	/**
	 * Shared brightness, read by each new dialog and overwritten only by saveConfig.
	 */
	public static float brightness = 0.3f;
	public static final float begin_brightness = 0.1f;
	public static final float end_brightness = 0.8f;
	public static final String FONT_DEFAUL = "deafult";
	public static final String FONT_TIMES_NEW_ROMAN = "Times New Roman";
	public static final String FONT_GEORGIA = "Georgia";
	public static final String FONT_COURIER_NEW = "Courier New";
	/**
	 * Spinner entries in order; a spinner position indexes this array, so picking an entry sets
	 * font to one of these strings.
	 */
	public static String[] fonts = new String[]{FONT_DEFAUL,FONT_TIMES_NEW_ROMAN,FONT_GEORGIA,FONT_COURIER_NEW};
	ArrayAdapter<String> adapter;
	/**
	 * Pushes every pending value into the shared statics, then calls MyUtils.saveConfig with the
	 * dialog's context.
	 */
	private void saveConfig(){
		//save config
		brightness = bright;
		ChapterAdapter.textSize = textSize;
		ChapterAdapter.textColor = textColor;
		ChapterAdapter.textStyle = textStyle;
		ChapterAdapter.background_button = background_button;
		ChapterAdapter.background_button_open = background_button_open;
		ChapterAdapter.background_color = background_color;
		ChapterAdapter.isJustify = isJustify;
		ChapterAdapter.font = font;
		MyUtils.saveConfig(getContext());

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_menu);
		// Order matters: the views exist only after setContentView, and notifyDataChanged
		// dereferences them.
		setView();
		setTitle("HI\u1ec2N TH\u1eca");
		notifyDataChanged();
		//seekbar
		int progress;
		// A brightness of exactly 1.0 maps to the middle, 50; otherwise the seek bar formula is
		// inverted. With the default 0.3: (0.3-0.1)*100/0.7 is about 28.57, cut to 28.
		if(bright==1.0f){
			progress = 50;
		}else{
			progress = (int) ((bright-begin_brightness)*100/(end_brightness-begin_brightness));
		}
		mSeekBar.setProgress(progress);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress,
    				boolean fromUser) {
    			
    			// maps progress 0..100 onto begin_brightness..end_brightness
    			bright = begin_brightness+(end_brightness-begin_brightness)/100f*mSeekBar.getProgress();
    			
    			// Applies the value to this dialog's window at once as a preview. Progress 28
    			// gives 0.1 + 0.007*28 = 0.296.
    			WindowManager.LayoutParams lp = getWindow().getAttributes();
    			lp.screenBrightness = bright;
    			getWindow().setAttributes(lp);
    			
    		}
    	});
		spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes fonts because the adapter was built from that array.
				font = fonts[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		llAlignJustify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the alignment changes, so tapping the current choice skips a
				// repaint; the other option handlers follow the same guard.
				if(!isJustify) {
					isJustify = !isJustify;
					notifyDataChanged();
				}
			}
		});
		
		llAlignLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isJustify) {
					isJustify = !isJustify;
					notifyDataChanged();
				}
			}
		});
		
		//TextStyle
		llTextN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textStyle!=Typeface.NORMAL){
					textStyle = Typeface.NORMAL;
					notifyDataChanged();
				}
			}
		});
		
		llTextB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textStyle!=Typeface.BOLD){
					textStyle = Typeface.BOLD;
					notifyDataChanged();
				}
			}
		});
		
		llTextI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textStyle!=Typeface.ITALIC){
					textStyle = Typeface.ITALIC;
					notifyDataChanged();
				}
			}
		});
		
		llTextBI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textStyle!=Typeface.BOLD_ITALIC){
					textStyle = Typeface.BOLD_ITALIC;
					notifyDataChanged();
				}
			}
		});
		//TextSize
		llSize16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sizes are stored as the plain numbers 16, 18 and 20 that notifyDataChanged
				// switches on.
				if(textSize!=16){
					textSize = 16;
					notifyDataChanged();
				}
				
			}
		});
		
		llSize18.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textSize!=18){
					textSize = 18;
					notifyDataChanged();
				}
			}
		});
		
		llSize20.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textSize!=20){
					textSize = 20;
					notifyDataChanged();
				}
			}
		});
		//Style
		llStyle1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs if either colour differs, then sets both button backgrounds and both
				// colours together so notifyDataChanged can match the pair.
				if(textColor!=R.color.style_text_1||background_color!=R.color.style_bg_1){
					background_button = R.drawable.bg_button_1_selector;
					background_button_open = R.drawable.bg_button_1_selector;
					background_color = R.color.style_bg_1;
					textColor = R.color.style_text_1;
					notifyDataChanged();
				}
			}
		});
		
		llStyle2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textColor!=R.color.style_text_2||background_color!=R.color.style_bg_2){
					background_button = R.drawable.bg_button_2_selector;
					background_button_open = R.drawable.bg_button_2_selector;
					background_color = R.color.style_bg_2;
					textColor = R.color.style_text_2;
					notifyDataChanged();
				}
			}
		});
		
		llStyle3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textColor!=R.color.style_text_3||background_color!=R.color.style_bg_3){
					background_button = R.drawable.bg_button_3_selector;
					background_button_open = R.drawable.bg_button_3_selector;
					background_color = R.color.style_bg_3;
					textColor = R.color.style_text_3;
					notifyDataChanged();
				}
			}
		});
		
		llStyle4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(textColor!=R.color.style_text_4||background_color!=R.color.style_bg_4){
					background_button = R.drawable.bg_button_4_selector;
					background_button_open = R.drawable.bg_button_4_selector;
					background_color = R.color.style_bg_4;
					textColor = R.color.style_text_4;
					notifyDataChanged();
				}
			}
		});
		
		Button btnOK = (Button)findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The statics are written and persisted first, then MyUtils.refreshBrightness gets
				// the activity and the dialog is dismissed. The listener runs last, when
				// ChapterAdapter already holds the new values.
				if (listener != null) {
					//save config
					saveConfig();
					MyUtils.refreshBrightness(context);
	        		dismiss();
	        		listener.onOKPressed();
	        		
	        	}
				
			}
		});
		
		
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Menu and Back close the dialog without saveConfig, so pending changes are dropped;
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU|| keyCode == KeyEvent.KEYCODE_BACK) {
        	dismiss();
        	result = true; 
        } else {
        	
            result = super.onKeyUp(keyCode, event);
        }
		
		
		return result;
	}
	
}
