/*
 * Shows a text file, named by the launching intent's data path, in an editable EditText and writes
 * the edited text back to that same path. onCreate sets up the view and calls loadIntent, which
 * derives the path and hands it to load_file. The Open menu item starts a picker activity, and its
 * result replaces the intent and reruns loadIntent. The filepath field links loading and saving,
 * and save is refused while it is null. msg shows toasts through the context field, so it can only
 * work once onCreate has set that field.
 */
package com.zalvotec.Apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class TextEditor_Activity extends Activity{
	EditText editText;
	/**
	 * Stays null until an intent carrying data has been loaded; the Save menu item checks this
	 * before writing.
	 */
	String filepath = null;
	String extention;
	private static final int REQ_SYSTEM_SETTINGS = 1;
	private static final int REQ_OPENFILE = 2;
	private static final int REQ_SAVEFILE = 3;
	Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        D.i("onCreate()");
        super.onCreate(savedInstanceState); 
		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
        setContentView(R.layout.texteditor);
        // Set before loadIntent runs, because loadIntent may call msg, which needs this context
        // for its toast.
        context = getBaseContext();
        
        editText = (EditText)findViewById(R.id.editText);
        loadIntent();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void loadIntent(){
        D.i("loadIntent()");
		Intent intent = getIntent();
		if(intent == null || intent.getData() == null){
			msg("Use Menu > Open to open a media file");
			return;
		}
        filepath = intent.getData().getPath();
        // Takes the last three characters, lowercased, so "/sdcard/Notes.TXT" gives "txt".
        // Math.max keeps short paths valid: "ab" gives substring(0), which is "ab".
        extention = filepath.substring(Math.max(0, filepath.length()-3)).toLowerCase();
        D.e("extention="+extention);
        
        if (filepath.length() <= 0){
        	msg("No media to open.");
        	D.e("ERROR no filepath="+filepath);
        	return;
        }

        File f = new File(filepath);
        setTitle(f.getName()+" - Media Player");
        
        load_file(f.getAbsolutePath());
	}
	
	/**
	 * Reads the file line by line and appends the platform line separator after each line, so the
	 * text always ends with a separator. Open and read failures only print a stack trace, and
	 * whatever was read so far, possibly nothing, still replaces the editor text. Only other
	 * throwables reach handle_process_error.
	 */
	protected void load_file(String filepath) {
		try {
			File sysFileDir = new File(filepath);
			StringBuffer contents = new StringBuffer();

			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader(sysFileDir));
				String text = null;

				// repeat until all lines are read
				while ((text = reader.readLine()) != null) {
					contents.append(text).append(System.getProperty("line.separator"));
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			editText.setText(contents);
		} catch (Throwable t) {
			handle_process_error(t);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		D.i("onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.texteditor_options, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    D.i("");
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		D.i("");
		boolean handled = false;
		if (item.getItemId() == R.id.open) {
			handled = true;
            // The picked file comes back through onActivityResult under REQ_OPENFILE.
            Intent intent = new Intent(this, Computer_Activity.class);
            intent.setAction(Intent.ACTION_VIEW);  
            intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "openfile");  
			startActivityForResult(intent, REQ_OPENFILE);
		} else if (item.getItemId() == R.id.save) {
			handled = true;
			if (filepath == null) {
				msg("Use Menu > Open to open a media file");
			} else {
				// Overwrites the most recently loaded path with the whole editor text.
				if (saveToFile(filepath, editText.getText(), context))
					msg("File saved");
				else
					msg("File not saved");
			}
		} else if (item.getItemId() == R.id.settings) {
			handled = true;
			// onActivityResult ignores this request code, so nothing reloads after settings close.
			startActivityForResult(new Intent(this, TextEditor_PreferenceActivity.class), REQ_SYSTEM_SETTINGS);
		} else if (item.getItemId() == R.id.exit) {
			handled = true;
			finish();
		}
		
		return handled;
	}
		
	/**
	 * Overwrites the file using the default charset. I/O failures are printed and reported to the
	 * caller as false.
	 */
	public static boolean saveToFile(String filePath, CharSequence string, Context context){
		try {
			// FileOutputStream truncates an existing file before anything is written.
			FileOutputStream fos = new FileOutputStream(filePath);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			try {
				osw.append(string);
			} finally {
				// Closing the writer flushes its buffered characters, so this must happen before
				// the stream is closed.
				osw.close();
				fos.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode,
	        int resultCode, Intent data) {	    
		D.i("()");
		D.e("resultCode = "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only the open-file request is handled; a non-OK result of it shows the cancel toast.
		if(requestCode != REQ_OPENFILE) return;
		if(resultCode != RESULT_OK){
			Toast.makeText(this,"Open file canceled", Toast.LENGTH_SHORT).show();
			return;
		}
		
	    D.e("data = "+data.getData().getPath());
		// loadIntent reads getIntent, so the picker's result intent has to replace the current one
		// first.
		setIntent(data);
    	loadIntent();
	}
	
	protected void handle_process_error(Throwable e) {
		e.printStackTrace();
		String errMsg = e.getMessage();
		// Falls back to the class name when the message is empty. For example, a
		// NullPointerException with no message shows "Error: NullPointerException".
		if (errMsg == null || errMsg.length() == 0 || errMsg.equals("null")) {
			errMsg = e.getClass().getSimpleName();
		}
		msg("Error: " + errMsg);
	}
	
	private void msg(String msg){
        D.i("msg()");
        D.i("message="+msg);
		D.i("MSG: "+msg);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
