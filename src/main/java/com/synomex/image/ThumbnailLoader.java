/*
 * Shows a thumbnail of a chat message's PDF in an ImageView and writes a page count, size and type
 * line into a TextView. loadImage runs on the UI thread: it uses a cached bitmap if there is one.
 * Otherwise it cancels any different task bound to the view, shows a stored thumbnail as a
 * placeholder, binds a new task to the view through a TaskDrawable and runs it on the thread pool.
 * doInBackground renders the page, caches the bitmap by row id and stores it back on the media as
 * Base64 JPEG. applyResult then updates the views, which are held weakly.
 */
package com.synomex.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.model.ChatMessage;
import com.synomex.utils.AppUtils;
import com.synomex.utils.BitmapUtils;
import com.synomex.utils.BitmapUtils.ScaleMode;
import com.synomex.utils.FileUtils;
import com.synomex.utils.PdfUtils;
import com.synomex.utils.PdfUtils.PdfThumbnail;
import com.synomex.utils.ThumbnailResolver;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class ThumbnailLoader extends AsyncTask<ChatMessage, Void, PdfThumbnail>{

	private static final String TAG = "d";
	
	/**
	 * This field is set only when doInBackground starts. Until then it holds 0, which
	 * cancelPreviousTask compares against the row id.
	 */
	private long mediaId;
	private WeakReference<ImageView> imageViewRef;
	private WeakReference<TextView> textViewRef;
	private String filePath;
	
	public ThumbnailLoader(){
		
	}
	
	public ThumbnailLoader(ImageView imageView, TextView textView){
		this.imageViewRef = new WeakReference<ImageView>(imageView);
		this.textViewRef = new WeakReference<TextView>(textView);
	}
	
	public static Bitmap decodeBase64Bitmap(String base64Encoded){
		byte[] data = Base64.decode(base64Encoded, Base64.NO_PADDING);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	/**
	 * The drawable placed in the ImageView records which task is loading into that view, so a
	 * later loadImage can find and cancel it. The weak reference keeps the drawable from holding
	 * the task alive.
	 */
	static class TaskDrawable extends BitmapDrawable{

		private final WeakReference<ThumbnailLoader> taskRef;
		
		public TaskDrawable(Resources res, Bitmap bm, ThumbnailLoader task) {
			super(res, bm);
			taskRef = new WeakReference<ThumbnailLoader>(task);
		}
		
		public ThumbnailLoader getTask(){
			return taskRef.get();
		}
		
	}
	
	private static ThumbnailLoader getTaskFromImageView(ImageView imageView){
		if(imageView != null){
			Drawable drawable = imageView.getDrawable();
			if(drawable instanceof TaskDrawable){
				TaskDrawable taskDrawable = (TaskDrawable)drawable;
				return taskDrawable.getTask();
			}
		}
		return null;
	}
	
	public static String encodeBitmap(Bitmap sourceBitmap, CompressFormat format, int quality){
		String base64EncodedBitmap = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		sourceBitmap.compress(format, quality, outputStream);
		base64EncodedBitmap = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
		return base64EncodedBitmap;
	}
	
	private static void showBitmap(ImageView imageView, Bitmap bitmap){
		if(imageView != null){
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
		}
	}
	
	private static void showDrawable(ImageView imageView, BitmapDrawable drawable, ChatMessage message){
		if(imageView != null){
			imageView.setImageDrawable(drawable);
			// The view is hidden unless the media reports at least one PDF page.
			imageView.setVisibility(drawable == null || message.getMedia() == null || message.getMedia().getNumOfPdfPages() <= 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	public static void loadImage(ImageView imageView, TextView textView, ChatMessage chatMessage){
		
		if(imageView == null){
			return;
		}
		
		try{
			Bitmap cachedBitmap = App.getInstance().getCachedBitmap(String.valueOf(chatMessage.rowId));
			if(cachedBitmap != null){
				// Any task still bound to the view is cancelled before the cached bitmap is shown,
				// unless that task is for the same row.
				cancelPreviousTask(chatMessage.rowId, imageView);
				showBitmap(imageView, cachedBitmap);
				return;
			}
			
			// A false result means a task for this same row is already bound to the view, so no
			// second load is started.
			if(cancelPreviousTask(chatMessage.rowId, imageView) == false){
				return;
			}
			
			Bitmap placeHolderBitmap = null;
			
			// Only use the stored thumbnail when it differs from the generic placeholder icons
			if(TextUtils.isEmpty(chatMessage.getMedia().getThumbnail()) == false && chatMessage.getMedia().getThumbnail().startsWith("thumb") == false) {
				
				Bitmap defaultThumbIcon = BitmapUtils.decodeResourceScaled(App.getInstance().getApplicationContext().getResources(), ThumbnailResolver.getThumbnailResource(null), 96,
						96, ScaleMode.FIT);
				
				Bitmap fileTypeThumbIcon = BitmapUtils.decodeResourceScaled(App.getInstance().getApplicationContext().getResources(), ThumbnailResolver.getThumbnailResource(chatMessage.getMedia().getFileName()), 96, 96,
						ScaleMode.FIT);
				
				// Each placeholder icon is decoded at 96 by 96, turned into bytes and Base64
				// encoded with the same DEFAULT flags used by encodeBitmap, then compared with the
				// stored text ignoring case. On a match, no placeholder is shown.
				if (chatMessage.getMedia().getThumbnail().equalsIgnoreCase(Base64.encodeToString(AppUtils.bitmapToBytes(defaultThumbIcon), Base64.DEFAULT)) || chatMessage.getMedia().getThumbnail()
						.equalsIgnoreCase(Base64.encodeToString(AppUtils.bitmapToBytes(fileTypeThumbIcon), Base64.DEFAULT))) {
					placeHolderBitmap = null;
				} else {
					placeHolderBitmap = decodeBase64Bitmap(chatMessage.getMedia().getThumbnail());
					showBitmap(imageView, placeHolderBitmap);
				}
				
			}else{
				// cachedBitmap is always null here, because a non-null one returned above, so no
				// placeholder is used.
				placeHolderBitmap = cachedBitmap;
			}

			ThumbnailLoader currentTask = null;
			
			currentTask = new ThumbnailLoader(imageView, textView);
			// The drawable is created even when the placeholder is null, so the view always
			// carries the link to the new task.
			TaskDrawable drawable = new TaskDrawable(App.getInstance().getApplicationContext().getResources(), placeHolderBitmap, currentTask);
			if(drawable != null && drawable instanceof BitmapDrawable){
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				showDrawable(imageView, bitmapDrawable, chatMessage);
			}
			
			try {
				currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static boolean cancelPreviousTask(long attachmentId, ImageView imageView) {
		
		ThumbnailLoader previousTask = getTaskFromImageView(imageView);
		long mediaId = previousTask != null ? previousTask.mediaId : -1;
		// Returns false only when the bound task is for the same row, so that load is left
		// running. Any other bound task is cancelled with interruption, and the method returns
		// true.
		if (previousTask != null && mediaId != -1 && mediaId == attachmentId) {
			return false;
		}
        if (previousTask != null) {
        	previousTask.cancel(true);
        }
        return true;
    }
	
	@Override
	protected PdfThumbnail doInBackground(ChatMessage... params) {
		this.mediaId = params[0].rowId;
		this.filePath = params[0].getMedia().getPath();
 		PdfThumbnail thumbnail = new PdfThumbnail();
 		
 		Bitmap cachedBitmap = App.getInstance().getCachedBitmap(String.valueOf(params[0].rowId));
 		thumbnail.setBitmap(cachedBitmap);
 		// On a cache hit, the page count comes from the stored media value instead of from
 		// rendering.
 		thumbnail.setPageIndex(params[0].getMedia().getNumOfPdfPages());
 		
 		if(cachedBitmap != null){
 			return thumbnail;
 		}
 		
 		try{
			thumbnail = PdfUtils.renderPdfPage(this.filePath);
			if(thumbnail == null){
				return thumbnail;
			}
			if(thumbnail.getBitmap() == null){
				return thumbnail;
			}
				
			Bitmap sourceBitmap = thumbnail.getBitmap();
			App.getInstance().cacheBitmap(String.valueOf(params[0].rowId), sourceBitmap);
			
			// Storing the bitmap as Base64 JPEG at quality 100 lets later loadImage calls show it
			// as a placeholder.
			String encodedBitmap = encodeBitmap(sourceBitmap, CompressFormat.JPEG, 100);
			params[0].getMedia().setThumbnail(encodedBitmap);
			params[0].getMedia().setNumOfPdfPages(thumbnail.getPageIndex());
			params[0].getMedia().save(App.getInstance().getApplicationContext());
 		
 		}catch(Exception e){
 			e.printStackTrace();
 		}
		// If rendering throws, this is still the first thumbnail with a null bitmap, so
		// applyResult changes nothing.
		return thumbnail;
	}
	
	@Override
	protected void onPostExecute(PdfThumbnail result) {
		applyResult(result);
	}
	
	protected void applyResult(PdfThumbnail result){
		if(result == null ){
			return;
		}
		
		if(result.getBitmap() == null){
			return;
		}
		try{
			
			if(imageViewRef != null && imageViewRef.get() != null){
				showBitmap(imageViewRef.get(), result.getBitmap());
				imageViewRef.get().setVisibility(result == null ? View.GONE : View.VISIBLE);
			}
			
			if(textViewRef != null && textViewRef.get() != null){
				// A page index of -1 leaves the text view unchanged.
				if(result.getPageIndex() == -1){
					return;
				}
				
				String fileName = FileUtils.getExtension(FileUtils.getFileName(filePath));
				long fileSize = FileUtils.getFileSize(filePath);
				if(fileSize <= 0 || TextUtils.isEmpty(fileName)){
					return;
				}
				
				// For one page, the pattern is "%s  page %s %s %s %s". It is filled with the
				// count, the separator, the formatted size, the separator again and the
				// upper-cased value from FileUtils.getExtension; more than one page uses " pages".
				String content = "%s " + (result.getPageIndex() > 1 ? " pages" : " page")   + " %s %s %s %s" ;
				String formatedContent = String.format(content,
						String.valueOf(result.getPageIndex()), AppUtils.getSeparator(), FileUtils.formatFileSize(fileSize), AppUtils.getSeparator(), fileName.toUpperCase());
				
				textViewRef.get().setText(formatedContent);
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
