/*
 * Builds one page per item in the application's news list for the pager in NewsFullDataActivity.
 * instantiateItem inflates a layout and fills the image, the title and text web views, the date,
 * the link, a category line and an "n / total" counter. The large image comes from the item's
 * stored bytes when present, otherwise from a URL built from the item id and the page size.
 * Category names are read through the activity's database, so that database must be open while
 * pages are built. resizeImage fits an image to the screen width, with its height capped at three
 * quarters of it.
 */
package com.aldetra.database;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldetra.App;
import com.aldetra.utils.TimeUtils;
import com.aldetra.vader.com.ua.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class NewsPagerAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private ArrayList<DatabaseContract.News> news;

	private NewsFullDataActivity activity;

	/**
	 * Screen width and three quarters of it, for example 720 and 540, used as the image's initial
	 * height and in the large-image URL.
	 */
	private int width;
	private int height;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

	private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	public NewsPagerAdapter(NewsFullDataActivity activity) {
		this.activity = activity;
		this.news = ((App)activity.getApplication()).getNews();
        inflater = LayoutInflater.from(activity);
        width = activity.getWindowManager().getDefaultDisplay().getWidth();
        height = (int) (width*0.75);

		// Bitmaps decoded from stored bytes are scaled for medium density.
		bitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
	}

	@Override
    public Object instantiateItem(View collection, int position) {

        // The pager position is used directly as the index into the list.
        final DatabaseContract.News newsItem = getNews().get(position);
        
        View view = inflater.inflate(R.layout.news_full_data, null);
        
		final ImageView image = (ImageView) view.findViewById(R.id.NewsImage);
		image.getLayoutParams().height = height;

        final WebView title = (WebView)  view.findViewById(R.id.NewsTitle);
        WebView fullText = (WebView)  view.findViewById(R.id.NewsText);

        TextView data = (TextView)  view.findViewById(R.id.NewsData);
        TextView categories = (TextView)  view.findViewById(R.id.NewsCategories);
        TextView urlForSite = (TextView) view.findViewById(R.id.NewsUrl);
		TextView pageNumber = (TextView) view.findViewById(R.id.NewsFullDataPageNumber);
        
		// show image if available
		if (isImagePresent(newsItem.getImageSmall())) {

			// image reading state = 1 (IF small image is present)
			image.setVisibility(View.VISIBLE);
			// The unread marker appears only on items with a small image that are unread when the
			// page is built. Only the in-memory item is set to 1, so a rebuilt page hides the
			// marker; the activity writes the database.
			if (newsItem.getReadingState() == 0) {
                view.findViewById(R.id.NewsImageReadingState).setVisibility(View.VISIBLE);
				newsItem.setReadingState(1);
			}

			// if big image exists, display it if not load image
			byte[] imageBlob = newsItem.getImageBig();
			// An empty byte array means no large image is stored, so it is fetched instead.
			if(imageBlob.length != 0) {
				Log.v("TESTING", "IMAGE_BIG is present in DB");

                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length, bitmapOptions);
				image.setImageBitmap(bitmap);
				resizeImage(image, bitmap);
			} else {
				Log.v("TESTING", "IMAGE_BIG is not present in DB");

                // For example, item 42 on a 720 px screen gives the prefix followed by
                // "42/720/540".
                String urlBigImage = activity.getResources().getString(R.string.urlBigImagePrefix) +
                                newsItem.getId() + "/" + width + "/" +
                                height;
				imageLoader.displayImage(urlBigImage, image, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// A failed load removes the image view from the layout rather than leaving
						// an empty area.
						view.setVisibility(View.GONE);
						Log.v("TESTING", "imageLoader.displayImage onLoadingFailed;"
								+ " failReason.getCause()=" + failReason.getCause()
								+ "; failReason.getType()=" + failReason.getType());
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						Log.v("TESTING", "imageLoader.displayImage onLoadingComplete");
                        resizeImage(view, loadedImage);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.v("TESTING", "imageLoader.displayImage onLoadingCancelled");
					}
				});
			}
        }

        // The title and full text are put into the HTML as they are, with font sizes set by the
        // inline CSS.
        title.loadDataWithBaseURL(null, "<head><style>* {font-size:20;text-align:center}</style></head> " +
				  "<b>" + newsItem.getTitle() + "</b>", "text/html", "utf-8", null);

		fullText.loadDataWithBaseURL(null, "<head><style>* {margin-top:0;margin-bottom:15;text-indent:0;font-size:17}</style></head>" +
					newsItem.getFullText(), "text/html", "utf-8", null);
		fullText.getSettings().setSupportZoom(true);
        fullText.getSettings().setBuiltInZoomControls(true);
        data.setText(TimeUtils.convertDateStringUTCToLocal(newsItem.getPublicationDate()));
        urlForSite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String urlString= newsItem.getUrl();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(urlString));
				
				activity.startActivity(i);
				
			}
		});
		
		// disable scrolling articles
		fullText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch event, so the text web view receives no
				// gestures at all.
				return true;
			}
		});
		
		// categories
		String categ = getCategories(newsItem);
		// getCategories returns an empty string when no id matched a row, and the line is then
		// hidden.
		if (!categ.isEmpty()) {
			categories.setText(categ);
		} else {
			categories.setVisibility(View.GONE);
		}
		// The counter is one-based: position 0 of 10 items shows "1 / 10".
		pageNumber.setText((position+1) + " / " + getCount());
        ((ViewPager) collection).addView(view);
        return view;
    }
 
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

	@Override
	public int getCount() {
		// A null list gives zero pages instead of an exception.
		return getNews() == null ? 0 : getNews().size();
	}
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself.
        return view.equals(object);
    }

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	/**
	 * No state is saved, so after recreation the pager starts from the activity's intent again.
	 */
	@Override
	public Parcelable saveState() { return null; }

    private boolean isImagePresent(byte[] imageBytes) {
        return imageBytes.length != 0;
    }


	/**
	 * Resize current image, change height
	 * @param view
	 * @param bitmap
	 */
	public void resizeImage(View view, Bitmap bitmap) {
		// Scales the bitmap to the screen width and caps the height at 0.75 of the width. On a 720
		// px screen a 400×200 bitmap gives 1.8 × 200 = 360, while a 400×400 bitmap would give 720
		// and is capped at 540.
		double screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		double coefficient = screenWidth / bitmap.getWidth();

		double imageHeight;
		// height is limited to 3/4 of the screen width
		if (bitmap.getHeight()*coefficient <= screenWidth * 0.75) {
			imageHeight = bitmap.getHeight() * coefficient;
		} else {
			imageHeight = screenWidth * 0.75;
		}
		view.getLayoutParams().height = (int) imageHeight;
	}

    /**
     * Get categories
     * @return
     */
    private String getCategories(DatabaseContract.News newsItem) {

        // get Id categories and vars
        String[] categoriesId = newsItem.getCategory().split("\\;");
        // The item's category field is split on ';' and each non-empty id is looked up in
        // Categories. Each name found is added after " ● " with its first letter upper-cased. For
        // example, "3;;11" queries ids 3 and Integer.MAX_VALUE and skips the empty part.
        StringBuilder categories = new StringBuilder();

        // check available categories for cyrrent news
        for (String categoryId : categoriesId) {
            if (categoryId.length() > 0) {
                // Query to local db for get Category name from categoryId; category 11 is stored
                // under Integer.MAX_VALUE
                String storedId = categoryId.equals("11") ? String.valueOf(Integer.MAX_VALUE) : categoryId;
                // Id 11 is queried under the stored key Integer.MAX_VALUE; any other id is queried
                // as given.
                Cursor cursor = activity.getDB().query("Categories", null, "Id = ?", new String[] { storedId }, null, null, null);

                // if is not empty - bring it
                if (cursor.moveToFirst()) {
                    // \u25cf - simbol unicode
                    categories.append(" \u25cf ");

                    // category name
                    String name = cursor.getString(cursor.getColumnIndex("Name"));

                    // need for hardcode main category
                    if (name.equals("main")) {
                        // The stored name "main" is shown as the localized string resource
                        // instead.
                        name = activity.getString(R.string.main_category);
                    }

                    // convert first letter for uppercase
                    name = name.substring(0, 1).toUpperCase(Locale.getDefault())
                            + name.substring(1);
                    categories.append(name);
                }
                // The cursor is closed for every queried id, whether or not a row matched.
                cursor.close();
            }
        }

        return categories.toString();
    }

	private ArrayList<DatabaseContract.News> getNews() {
		return this.news;
	}
}
