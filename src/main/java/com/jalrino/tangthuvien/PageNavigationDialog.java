/*
 * Runs as a small activity started for a result, letting the user type a chapter number to jump
 * to. The max and current chapter come from the launching intent. Both the button and the
 * keyboard's Done action call goToPage, which checks the input. Only a valid choice is returned
 * under RESULT with RESULT_OK, and then the activity finishes.
 */
package com.jalrino.tangthuvien;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class PageNavigationDialog extends Activity{

	EditText etDenTrang;
	ImageButton btnDenTrang;
	
	public static String RESULT = "RESULT";
	public static String MAX_CHAPTERNUMBER = "MAXCHAPTERNUMBER";
	public static String MAX_PAGE = "maxpage";
	public static String CURRENT_CHAPTER = "CURRENTCHAPTER";
	int maxChapterNumber,curChapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_page_navigation);
		
		// Both values default to 1 when the launching intent lacks the extra.
		maxChapterNumber = getIntent().getIntExtra(MAX_CHAPTERNUMBER, 1);
		curChapter = getIntent().getIntExtra(CURRENT_CHAPTER, 1);
		
		btnDenTrang = (ImageButton)findViewById(R.id.btn_dentrang);
		etDenTrang = (EditText)findViewById(R.id.et_dentrang);
		
		btnDenTrang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToPage(etDenTrang);
			}
		});
		
		etDenTrang.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action is consumed. Other actions return false and keep their
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					goToPage(etDenTrang);
					handled = true;
				}
				return handled;
			}
		});
	}

	private void goToPage(EditText et) {
		try{
			// The text is trimmed, so input made only of spaces counts as empty.
			String inp = ((EditText)findViewById(R.id.et_dentrang)).getText().toString().trim();
			if(!inp.equals("")){
				// Non-digit text, or a number beyond int range, makes parseInt throw, and that is
				// reported by the catch below.
				int chapter = Integer.parseInt(inp);	
				// Example with max 50 and current 10: "0" becomes 1 and is returned. "60" is
				// rejected as too large. "10" is rejected as the current chapter.
				if(chapter == 0) chapter = 1;
				if(chapter > maxChapterNumber)
					Toast.makeText(PageNavigationDialog.this, "Nhập sai! Truyện chỉ có "+maxChapterNumber+" trang!", Toast.LENGTH_SHORT).show();
				else if(curChapter == chapter){
					Toast.makeText(PageNavigationDialog.this, "Bạn đang ở trang này!", Toast.LENGTH_SHORT).show();
				}else{
					// The chosen chapter goes back to the caller under the RESULT key.
					Intent i = new Intent();
					i.putExtra(RESULT, chapter);
					setResult(RESULT_OK, i);
					finish();
				}
			}
			else{
				Toast.makeText(PageNavigationDialog.this, "Chưa nhập số trang!", Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			Toast.makeText(PageNavigationDialog.this, "Lổi nhập số trang!", Toast.LENGTH_SHORT).show();
		}
	}
}
