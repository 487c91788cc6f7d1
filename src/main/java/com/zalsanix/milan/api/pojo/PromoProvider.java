/*
 * Holds promotion data (an id, server host, splash URL, notice strings and one image) in one
 * process-wide instance and saves it to a cache file named promodata. getInstance creates the
 * instance on first use. savePromoData serializes whatever instance is current, and
 * restorePromoData replaces it with the copy read back, or with a fresh one. Serialization is
 * hand-written: writeObject emits the strings, the notices list and a PNG image wrapper in a fixed
 * order, and readObject must read them in that same order.
 */
package com.zalsanix.milan.api.pojo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class PromoProvider implements Serializable
{
    public static final String PROMO_PREF_KEY = "Deal_Piranha_Code";
    public static final String PROMO_CODE_KEY = "code";
    public static final String PROMO_OBJ_KEY  = "promo_obj";
    
    private static final long serialVersionUID = 5473919447322890394L;
    
    private static PromoProvider instance = null;
    
    // a context supplied at construction; it is not restored from the Serializable data block
    private Context              _context;
    
    /**
     * Fields start as empty strings rather than null, so hasPromo can call length() on a fresh
     * instance.
     */
    private String               _id           = "";
    private String               _server_host  = "";
    private String               _splash_url   = "";
    
    private ArrayList<String>    notices       = new ArrayList<String>();
    
    private Drawable             _image;
    
    private PromoProvider(Context context)
    {
        _context = context;
    }
    
    /**
     * The context is used only when no instance exists yet; later calls return the existing
     * instance and ignore the argument.
     */
    public static PromoProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PromoProvider(context);
        }
        return instance;
    }
    
    /**
     * A reference to the previous instance kept elsewhere still points at an object whose fields
     * destroyInstance has set to null.
     */
    public static PromoProvider getNewInstance(Context context)
    {
        destroyInstance();
        instance = new PromoProvider(context);
        return instance;
    }
    
    /**
     * A promo counts as present when id, server host or splash URL is non-empty; notices and image
     * are not checked, so a fresh instance returns false.
     */
    public boolean hasPromo()
    {
        boolean _hasPromo = false;
        
        if (_id.length() > 0 || _server_host.length() > 0 || _splash_url.length() > 0)
        {
            _hasPromo = true;
        }
        
        return _hasPromo;
    }
    
    public String getId()
    {
        return _id;
    }
    
    public void setId(String id)
    {
        _id = id;
    }
    
    public String get_server_host()
    {
        return _server_host;
    }
    
    public void set_server_host(String _server_host)
    {
        this._server_host = _server_host;
    }
    
    public String get_splash_url()
    {
        return _splash_url;
    }
    
    public void set_splash_url(String _splash_url)
    {
        this._splash_url = _splash_url;
    }
    
    public Drawable get_image()
    {
        return _image;
    }
    
    public void set_image(Drawable _image)
    {
        this._image = _image;
    }
    
    public ArrayList<String> getNotices()
    {
        return notices;
    }
    
    public void setNotices(ArrayList<String> notices)
    {
        this.notices = notices;
    }
    
    /**
     * @return true or false whether saving operation succeeded
     */
    public static boolean savePromoData( Context context )
    {
        // The context only supplies the cache directory; the object written is the static
        // instance, so a null reference is written if none exists.
        File suspend_f = new File(context.getCacheDir(), "promodata");
        boolean keep = true;
        
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        
        try
        {
            fos = new FileOutputStream(suspend_f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(instance);
        }
        catch (Exception e)
        {
            keep = false;
            Log.d("PROMO SAVE ERROR:", e.getMessage());
        }
        finally
        {
            try
            {
                // On failure the partly written file is deleted, so restorePromoData will not read
                // it.
                if (oos  != null)   oos.close();
                if (fos  != null)   fos.close();
                if (keep == false)  suspend_f.delete();
            }
            catch (Exception e) { /* do nothing */ }
        }
        
        return keep;
    }
    
    public static PromoProvider restorePromoData( Context context )
    {
        File suspend_f = new File(context.getCacheDir(), "promodata");
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        
        try
        {
            fis = new FileInputStream(suspend_f);
            ois = new ObjectInputStream(fis);
            // On success this replaces the current instance. On any failure, such as a missing
            // file or corrupt data, the exception is logged and the previous instance is kept.
            instance = (PromoProvider) ois.readObject();
        }
        catch (Exception e)
        {
            Log.d("PROMO RESTORE ERROR:", e.getMessage() != null ? e.getMessage() : "No Detail Message Provided");
        }
        finally
        {
            try
            {
                if (fis != null) fis.close();
                if (ois != null) ois.close();
            }
            catch (Exception e) { /* do nothing */ }
        }
        
        // The instance is null here when nothing existed and the read failed, or when the file
        // held a saved null, so callers always get a non-null object.
        if (instance == null)
        {
            instance = new PromoProvider(context);
        }
        
        return instance;
    }
    
    
    
    /**********************************************************
     * 
     * Section responsible controlling Serialization process
     * manually
     * 
     **********************************************************/
    
    // helper wrapper object to hold byte[] prepared from bitmap
    protected class BitmapDataObject implements Serializable
    {
        private static final long serialVersionUID = 111696345129311948L;
        
        public byte[] imageByteArray; 
    }
    
    /**
     * ObjectOutputStream calls this instead of default field serialization, so only the values
     * written here are stored. _image must be a BitmapDrawable or the cast throws and the whole
     * save fails. A null image is written as a null object, so readObject still finds a fifth
     * item.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(_id);
        out.writeObject(_server_host);
        out.writeObject(_splash_url);
        out.writeObject(notices);
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        if (_image != null)
        {
            Bitmap currentImage = ((BitmapDrawable) _image).getBitmap();
            
            // compress it to PNG format
            currentImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            
            BitmapDataObject bitmapDataObject = new BitmapDataObject();
            bitmapDataObject.imageByteArray = stream.toByteArray();
            
            out.writeObject(bitmapDataObject); 
        }
        else
        {
            out.writeObject(null);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        _id = (String) in.readObject();
        _server_host = (String) in.readObject();
        _splash_url = (String) in.readObject();
        notices = (ArrayList<String>) in.readObject();
        
        try
        {
            // When null was stored, this yields null and the next line throws
            // NullPointerException; the catch turns that, or any decode failure, into a null
            // image.
            BitmapDataObject bitmapDataObject = (BitmapDataObject) in.readObject();
            Bitmap image = BitmapFactory.decodeByteArray(bitmapDataObject.imageByteArray,
                    0, bitmapDataObject.imageByteArray.length);

            // The system Resources are used because the deserialized instance has no context here.
            _image = new BitmapDrawable(Resources.getSystem(), image);
        }
        catch (Exception e)
        {
            _image = null;
        }
    }
    
    public static void destroyInstance()
    {
        if (instance == null)
        {
            return;
        }
        instance._id = null;
        instance._server_host = null;
        instance._splash_url  = null;
        instance.notices      = null;
        instance._image       = null;
        instance = null;
    }
}
