/*
 * Static helpers with no shared state: network and package checks, switching the app language from
 * a numeric menu option, date, size and decimal formatting, permission-list text, and moving
 * bitmaps between drawables, files and PNG bytes, plus plain text file reading and writing.
 * resizeDrawableBitmap builds on drawableToBitmap, and formatSize builds on formatDecimal; the
 * rest stand alone and take any Context they need as an argument.
 */
package com.lorronor.security.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.lorronor.security.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utility {

  /**
   * Returns true only when an active network exists and is connected or connecting;
   * getActiveNetworkInfo gives null when there is none, which the null check treats as offline.
   */
  public static boolean isOnline( Context context ){
	    ConnectivityManager   cm = (ConnectivityManager)  context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo ninfo = cm.getActiveNetworkInfo();
	    if( ninfo!=null && ninfo.isConnectedOrConnecting() ){
	      return true;
	      }
	    return false;
	    }



  /**
   * Language codes handed to changeLang; SYSTEM is a marker that changeLang reads as keeping the
   * device locale, not a real language tag.
   */
  static public final String ARABIC = "ar";
  static public final String ENGLISH_UK = "en";
  static public final String ENGLISH_US = "en";
  static public final String FRENCH = "fr";
  static public final String GERMAN = "de";
  static public final String HINDI = "hi";
  static public final String INAPP_Text = "inapp";
  static public final String JAPANESE = "ja";
  static public final String KOREAN = "ko";
  static public final String PORTUGUESE = "pt";
  static public final String RUSSIAN = "ru";
  static public final String SPANISH = "es";
  static public final String SYSTEM = "system";

  /**
   * Maps a menu position to a language code: 0 and 4 both give "en", 1 gives "fr", 9 gives "ar",
   * and any value outside 0 to 10, negatives included, falls through to SYSTEM.
   */
  static public String getLcode(int option) {
    switch (option) {
    case 0:
      return ENGLISH_US;
    case 1:
      return FRENCH;
    case 2:
      return PORTUGUESE;
    case 3:
      return SPANISH;
    case 4:
      return ENGLISH_UK;
    case 5:
      return JAPANESE;
    case 6:
      return RUSSIAN;
    case 7:
      return KOREAN;
    case 8:
      return GERMAN;
    case 9:
      return ARABIC;
    case 10:
      return HINDI;
    default:
      return SYSTEM;
    }
  }

  static public void changeLang(String code, Context context) {
    if (code.equals(SYSTEM)) {
      // Keep the system locale
    }
    else {
      // Sets both the JVM default locale and the resources configuration, so later default-locale
      // formatting and later resource lookups through this context both use the chosen language.
      Locale locale = new Locale(code);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

  }

  public static String getDate(long time) {
    // Formats in the device's default time zone, so the same millisecond value can give different
    // dates in different zones; for example 0 gives 1970-01-01 in UTC.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    return formatter.format(calendar.getTime());
  }
  
  
  /**
   * Builds a numbered list with one permission per line, each line ending in a line break, so
   * {"A","B"} gives the lines "1-A" and "2-B"; an empty array gives empty text.
   */
  public static CharSequence getPermissions(String[] permissions){
		 StringBuffer permissionsstring = new StringBuffer("");
		 for(int i=0;i<permissions.length;i++){
			 permissionsstring.append(String.valueOf(i+1)+"-"+permissions[i]+"\n");
			
		 }
		 return permissionsstring;
	 }
  
  
  /**
   * Joins with "#" and no trailing separator, so {"A","B","C"} gives "A#B#C"; the last-index check
   * is what leaves off the final "#".
   */
  public static StringBuffer getHashPermissions(String[] permissions){
	  System.out.println("<<<checking Utility.getHashPermissions() "+permissions);
		 StringBuffer permissionsstring = new StringBuffer("");
		 for(int i=0;i<permissions.length;i++){
			
			 
			 if(i!= permissions.length-1){
				 permissionsstring.append(permissions[i]+"#");
			 }else{
				 permissionsstring.append(permissions[i]);
			 }
			 
		 }
		 return permissionsstring;
  }
  
  
  public static boolean isSystemPackage(PackageInfo pkgInfo) {
      // Tests only the FLAG_SYSTEM bit of the application flags, so other set bits do not change
      // the result.
      return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }
  
  
  /**
   * Asks the system to open the APK at the given path through an ACTION_VIEW intent with a file
   * URI, so whichever app handles package archives receives it.
   */
  static public void installApk(Context context, String apkfilename) {
      File file = new File(apkfilename);
      Uri uri = Uri.fromFile(file);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // setDataAndType is used because setType alone would clear the URI passed to the
      // constructor; this call sets both together.
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      context.startActivity(intent);
  }

  static public void displayMessage(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }
  
  static public  Spanned drawUnderLine(String title){
		
		// The title is inserted without escaping, so any HTML inside it is parsed along with the
		// underline tags.
		String tags= "<u>"+title+"</u>";		
		return Html.fromHtml(tags);
		

	}

  /**
   * Picks a color from a count: below 10 gives green, 10 through 20 gives yellow, anything above
   * 20 gives red; for example 15 gives yellow and 21 gives red.
   */
  public static int getColor(int per_count, Context context)
	{
		int color=0;
		
		if(per_count<10){
			 
			color=context.getResources().getColor(R.color.green);
			
		}else if((per_count>=10)&&(per_count<=20)){
			 
			color=context.getResources().getColor(R.color.yellow);
		}else{
			 
			color=context.getResources().getColor(R.color.red);
			
		}
		 
		return color;
	}

	
	public static byte[] bitmapToByteArray(Bitmap bitmap)
	{		
		byte[] bArray=null;
		// A null bitmap yields a one-byte array holding zero rather than null, so callers always
		// get a non-null array.
		if(bitmap !=null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bArray = baos.toByteArray();
		}else{
			bArray=new byte[1];
		}
		return bArray;
	}
  
  
  static public boolean isPackageInstalled(final Context context, String pkg_name)
	{
		final PackageManager pm = context.getPackageManager();  
		try
		{  
		   // Only whether the lookup succeeds matters; any exception, such as
		   // NameNotFoundException for an absent package, is read as not installed.
		   pm.getPackageInfo(pkg_name, PackageManager.GET_ACTIVITIES); 
		}catch(Exception e)
		{	         
			return false;
		}
		return true;

	}
  

  
  
  static public int dip2px(Context context, float dpValue) { // 0.5f为四舍五入
    final float scale = context.getResources().getDisplayMetrics().density;
    // For example 10.3dp at density 2.0 gives 20.6 + 0.5 = 21.1, which the int cast truncates to
    // 21.
    return (int) (dpValue * scale + 0.5f);
  }

  // returns null for opaque drawables or on OutOfMemoryError
  static public Bitmap drawableToBitmap(Drawable drawable) {
    try {

      if (drawable.getOpacity() != PixelFormat.OPAQUE) {
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1,
        // since createBitmap rejects sizes of zero or below; ARGB_4444 keeps transparency at half
        // the memory of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        drawable.draw(canvas);
        return bitmap;
      }
    }
    catch (OutOfMemoryError oom) {

    }
    return null;
  }

  static public String formatDecimal(double number, int scale) {
    // new BigDecimal(double) keeps the exact binary value and HALF_DOWN rounds only exact ties
    // downward, so 2.25, which is exact in binary, gives "2.2" at scale 1 while 2.26 gives "2.3".
    BigDecimal bd = new BigDecimal(number);
    return bd.setScale(scale, BigDecimal.ROUND_HALF_DOWN).toString();
  }

  static public String formatSize(long size)
	{
		final long gb = 1073741824L;
		final long mb = 1L*1024*1024;
		final long kb = 1L*1024;
		
		// Uses the largest unit the size reaches; anything under a megabyte, including 0 and
		// values under a kilobyte, is shown in KB, so 1536 gives "1.5KB", 500 gives "0.5KB" and 0
		// gives "0.0KB".
		if(size>=gb)
			return formatDecimal((double)size/gb,1)+"GB";
		else if(size>=mb)
			return formatDecimal((double)size/mb,1)+"MB";
		else 
		return formatDecimal((double)size/kb,1)+"KB";	
	}
  
  

 
  /* 读文件内容
   *
   */
  public static String getFileContent(File file) {
      StringBuilder sb = new StringBuilder();
      FileReader reader = null;
      try {
          // Reads 512 characters at a time using FileReader's default charset; a missing file
          // gives an empty string, and a read error returns whatever was read before it.
          reader = new FileReader(file);
          char[] buf = new char[512];
          int len;
          while ((len = reader.read(buf)) != -1) {
              sb.append(buf, 0, len);
          }
          reader.close();
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
          try {
              reader.close();
          } catch (IOException ignored) {
          }
      }

      return sb.toString();
  }
  
  static public Bitmap loadBitmap(File file) {
    Bitmap bitmap = null;
    try {
      // decodeFile returns null when the file is missing or cannot be decoded as an image, and an
      // OutOfMemoryError here also leaves the result null.
      bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
          
    }
    catch (OutOfMemoryError ex) {
    }
    
    return bitmap;
  }
  
  /**
   * Writes content to filename with the platform default charset, replacing any existing file;
   * returns false after an IOException, closing the writer first if it had been opened.
   */
  public static boolean makeTextFile(String filename,String content) {
		
		FileWriter fw = null;
		try {

			// 创建文本文件
			fw = new FileWriter(filename);
			fw.write(content);
			fw.close();// 一定要关闭流，要不然不能写入文件
			return true;		
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fw != null)
					fw.close();
			} catch (IOException ignored) {
			}
			return false;
		}
  }
  
  static public Bitmap resizeDrawableBitmap(Drawable drawable, int w, int h,boolean isfree) {
    // A null from drawableToBitmap, meaning an opaque drawable or running out of memory, is passed
    // straight back to the caller.
    Bitmap bitmap = drawableToBitmap(drawable);
    if(bitmap==null)
      return null;

    // create the new Bitmap
    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

    // createScaledBitmap can return the source itself when the size already matches, so the source
    // is recycled only when it is a different object and the caller asked for it through isfree;
    // recycling the returned bitmap would leave it unusable.
    if(bitmap!=newBitmap&&isfree)
        bitmap.recycle();
    return newBitmap;
  }

  static public  boolean saveBitmapToFile(String path, Bitmap b) {
    try {
      FileOutputStream out = new FileOutputStream(path);
      if (out != null) {
        // Writes the bitmap as PNG to path, replacing any file there; returns false if the file
        // cannot be opened or closing the stream fails.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return true;
      }
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
  
}
