/*
 * Opens one image file full screen with pinch zoom from PhotoViewAttacher. onCreate reads the path
 * and size from the intent extras, decodes a downsampled bitmap with decodeFile and hands the
 * ImageView to the attacher. Taps on the photo show or hide the action bar, and onDestroy releases
 * the attacher.
 */
package com.jalvobex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.jalvobex.helper.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowFullImages extends AppCompatActivity {
		 
	    private PhotoViewAttacher mAttacher;
	    String TAG = "ShowFullImages";
	    private ActionBar actionBar;
	    private Context context;
	    /**
	     * Starts true because onCreate hides the bar; the tap listener flips the bar and this flag
	     * together.
	     */
	    private boolean actionBarHidden = true;
	 
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_previewfull);
	 
	        ImageView mImageView = (ImageView) findViewById(R.id.iv_photo);
	        
	        context = getApplicationContext();
	        actionBar = getSupportActionBar();
	        actionBar.hide();
	 
	        Bundle extras = getIntent().getExtras();
	      
		 String ImageFilePath = extras.getString("imageFilePath");
		 
		 // Bundle.getInt gives 0 for a missing key, and decodeFile then keeps the image at full
		 // size.
		 int width = extras.getInt("width");
		 int height = extras.getInt("height");
	       
			Debug.i(TAG,ImageFilePath);
			 
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap bitmap = decodeFile(ImageFilePath,width,height);

	        mImageView.setImageBitmap(bitmap);
	 
	        mAttacher = new PhotoViewAttacher(mImageView);
	        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        
	        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
	          
	    }
	 
	    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

	    	
			@Override
			public void onPhotoTap(View view, float x, float y) {
				if(actionBarHidden) {
				actionBar.show();
				actionBarHidden = false;
				} else {
				actionBar.hide();
				actionBarHidden = true;
				}		
			}

	        }
	    
	    private class MatrixChangeListener implements
	            PhotoViewAttacher.OnMatrixChangedListener {
	 
	 
	        @Override
	        public void onMatrixChanged(RectF rect) {
	        }
	    }
	    
	    /**
	     * Decodes in two passes: bounds only to learn the size, then the pixels with a
	     * power-of-two sample size. Returns null when opening or reading the file throws an
	     * IOException, which is only printed.
	     */
	    public static Bitmap decodeFile(String path,int reqWidth,int reqHeight){
			
			Bitmap bitmap = null;
	     	File f;
	     //try to decode file from sdcard
	     try{
	      //decode image size
	      f=new File(path);
	      BitmapFactory.Options o = new BitmapFactory.Options();
	      // Only outWidth and outHeight are filled here and no pixels are kept; the stream is
	      // closed and reopened because this pass has read it.
	      o.inJustDecodeBounds = true;

	      FileInputStream in = new FileInputStream(f);
	      BitmapFactory.decodeStream(in,null,o);
	      in.close();
	      
	      //Find the correct scale value. It should be the power of 2.
	      int scale=1;
	      // Halves while both sides stay at or above the request. For example, 4000x3000 asked at
	      // 1000x700 gives scale 4 and a 1000x750 bitmap. With no size asked (0x0) it stays whole.
	      while((reqWidth>0 || reqHeight>0) && o.outWidth/scale/2>=reqWidth && o.outHeight/scale/2>=reqHeight)
	       scale*=2;

	      //decode with current scale values
	      BitmapFactory.Options o2 = new BitmapFactory.Options();
	      // The decoder keeps one pixel in every scale along each side, so scale 4 cuts each side
	      // to a quarter.
	      o2.inSampleSize=scale;
	      in = new FileInputStream(f);
	      bitmap = BitmapFactory.decodeStream(in, null, o2);
	      in.close();
	      

	     }catch(IOException e){
	      e.printStackTrace();
	     }
	     
			return bitmap;
	    
	    }
	    
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Releases the attacher that onCreate set up on the ImageView.
	        mAttacher.cleanup();
	    }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		}
	}
