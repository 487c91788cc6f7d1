/*
 * Holds one offer record, with many descriptive text fields, its place and its category, and
 * carries it between Android components in a Parcel or through Java serialization. Values arrive
 * either typed or as text through overloaded setters. Text dates go through one shared pattern
 * parser and numeric text through the standard parse methods, and most failures leave the field
 * unchanged. Equality, hashing and ordering all derive from the headline-and-subheading text built
 * by toString. writeToParcel and the private Parcel constructor must keep the same field order,
 * because a Parcel holds values by position only.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Offer implements Comparable<Offer>, Cloneable, Parcelable, Serializable {

	private static final long serialVersionUID = 1772425049654511913L;
	
	/**
	 * Zone for the Calendars rebuilt from a Parcel; the setters use the device default zone
	 * instead, so the same instant can show different hour or day fields depending on which path
	 * built it.
	 */
	static final String TIME_ZONE = "gmt";

	/**
	 * Shared by every string date setter and parses in the default zone. It is lenient by default,
	 * so out-of-range fields roll over instead of being rejected. Text after the seconds is
	 * ignored, while a string lacking the time part fails to parse.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat (
			"yyyy-MM-dd HH:mm:ss");
	 
	static SimpleDateFormat OFFER_DATE_FORMAT = new SimpleDateFormat ("yyyy-MM-dd");
	
	private int id;
	private String headline;
	private String details;
	private String subheading;
	private String offercode;
	private Calendar active_start_date;
	private Calendar active_end_date;
	private String time_left;
	private String tz_value;
	private String timed;
	private String imageurl;
	private String videoUrl;
	private String price;
	private String discount;
	private Calendar updated_at;
	private int redeem_max;
	private int redeem_count;
	private String group_name;
	private int like_count;
	private String url;
	
	private String age;
	private String hair_style;
	private String height;
	private String weight;
	private String bust;
	private String cup;
	private String waist;
	private String hips;
	private Calendar birthday;
	private String birthplace;
	private String blood_type;
	private String drinking;
	private String smoking;
	private String charming_feature;
	private String hobbies;
	private String favorite_music;
	private String favorite_drink;
	private String type_of_men;
	private String things_like;
	private String like_to_do;
	private String tagline;

	private int location_id;
	private String location_name;
	private double location_lat;
	private double location_lng;
	private float location_click_price;

	private int category_id;
	private OfferCategory offerCategory;
	
	private ArrayList<String> images;

	/**
	 * Starting values: id and location_id are -1, and both coordinates are -999, outside any valid
	 * latitude or longitude. The category starts as a default object rather than null, while the
	 * dates and images start null.
	 */
	public Offer () {
		this.setId(-1);
		location_id = -1;
		location_lat = -999;
		location_lng = -999;
		setLike_count(0);
		offerCategory = new OfferCategory();
	}
	
	public int getId() {
		return id;
	}

	public void setId( int id ) {
		this.id = id;
	}
	
	/**
	 * Unlike the other text setters, bad input is not ignored: null, empty or non-digit text such
	 * as "12a" throws an unchecked exception wrapping the NumberFormatException.
	 */
	public void setId ( String Id ) {
		try {
			this.id = Integer.parseInt(Id);
        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        }
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getSubheading() {
		return subheading;
	}

	public void setSubheading(String subheading) {
		this.subheading = subheading;
	}

	public String getOffercode() {
		return offercode;
	}

	public void setOffercode(String offercode) {
		this.offercode = offercode;
	}

	public Calendar getActive_start_date() {
		return active_start_date;
	}
	
	public String getActive_start_date_string() {
		// Needs the start date to have been set first; the field stays null until a setter
		// succeeds.
		return DateTimeFormatterUtil.READABLE_DATE_TIME_FORMAT.format(active_start_date.getTime());
	}

	public void setActive_start_date(Date activeStartDate) {
		// The Calendar is created once and then reused, so a Calendar returned earlier by the
		// getter changes with each later call; a null Date throws inside setTime.
		if (this.active_start_date == null) {
			this.active_start_date = Calendar.getInstance(TimeZone.getDefault());
		}
		this.active_start_date.setTime(activeStartDate);
	}
	
	/**
	 * Any parse failure is swallowed. The field then keeps its previous value.
	 */
	public void setActive_start_date(String activeStartDate) {
		try {
			// A null string also ends up in the catch, because parse rejects it with an exception.
			Date parsed = FORMATTER.parse(activeStartDate);
			// A fresh Calendar is made here, unlike in the Date overload, so references from
			// earlier getter calls keep the old instant.
			this.active_start_date = Calendar.getInstance(TimeZone.getDefault());
			this.active_start_date.setTime(parsed);
		} catch ( Exception e) {}
	}

	public Calendar getActive_end_date() {
		return active_end_date;
	}
	
	public String getActive_end_date_string() {
		return DateTimeFormatterUtil.READABLE_DATE_TIME_FORMAT.format(active_end_date.getTime());
	}

	public void setActive_end_date(Date activeEndDate) {
		// Reuses the existing Calendar in place, the same way the start date setter does.
		if (this.active_end_date == null) {
			this.active_end_date = Calendar.getInstance(TimeZone.getDefault());
		}
		this.active_end_date.setTime(activeEndDate);
	}
	
	/**
	 * Same failure behaviour as the string start date setter: a bad string keeps the previous
	 * value.
	 */
	public void setActive_end_date(String activeEndDate) {
		try {
			Date parsed = FORMATTER.parse(activeEndDate);
			this.active_end_date = Calendar.getInstance(TimeZone.getDefault());
			this.active_end_date.setTime(parsed);
		} catch ( Exception e) {}
	}

	public String getTime_left() {
		return time_left;
	}

	public void setTime_left(String timeLeft) {
		this.time_left = timeLeft;
	}

	public String getTz_value() {
		return tz_value;
	}

	public void setTz_value(String tzValue) {
		this.tz_value = tzValue;
	}

	public String getTimed() {
		return timed;
	}

	public void setTimed(String timed) {
		this.timed = timed;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}
	
	public Calendar getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(Date updatedAt) {
		// Same in-place reuse as the other Date setters; a null Date throws.
		if (this.updated_at == null) {
			this.updated_at = Calendar.getInstance(TimeZone.getDefault());
		}
		this.updated_at.setTime(updatedAt);
	}

	/**
	 * Same failure behaviour: a bad string keeps the previous updated_at.
	 */
	public void setUpdated_at(String updatedAt) {
		try {
			Date parsed = FORMATTER.parse(updatedAt);
			this.updated_at = Calendar.getInstance(TimeZone.getDefault()); 
			this.updated_at.setTime(parsed);
		} catch ( Exception e) {}
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public int getLocation_id() {
		return location_id;
	}

	public void setLocation_id(int locationId) {
		this.location_id = locationId;
	}
	

	public void setLocation_id(String locationId) {
		// Bad text keeps the previous id, which is -1 if none was ever set. Null also counts as
		// bad text here, because Integer.parseInt rejects it with NumberFormatException.
		try {
			this.location_id = Integer.parseInt(locationId);
        } catch (NumberFormatException e) {}
	}
	
	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String locationName) {
		this.location_name = locationName;
	}

	public double getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(double locationLat) {
		this.location_lat = locationLat;
	}
	
	public void setLocation_lat(String locationLat) {
		try {
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e2". A
			// null argument throws NullPointerException, which this catch does not cover, so the
			// exception reaches the caller.
			this.location_lat = Double.parseDouble(locationLat);
        } catch (NumberFormatException e) {}
	}

	public double getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(double locationLng) {
		this.location_lng = locationLng;
	}
	
	public void setLocation_lng(String locationLng) {
		try {
			// Same rules as the latitude setter: failed text keeps the previous value, -999 if
			// never set.
			this.location_lng = Double.parseDouble(locationLng);
        } catch (NumberFormatException e) {}
	}

	public float getLocation_click_price() {
		return location_click_price;
	}

	public void setLocation_click_price(float locationClickPrice) {
		this.location_click_price = locationClickPrice;
	}

	public void setLocation_click_price(String locationClickPrice) {
		try {
			// Failed text keeps the old price, which starts at 0; as with the coordinates, null
			// throws out of the method.
			this.location_click_price = Float.parseFloat(locationClickPrice);
        } catch (NumberFormatException e) {}
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int categoryId) {
		this.category_id = categoryId;
	}
	
	public void setCategory_id(String categoryId) {
		try {
			// Failed or null text keeps the previous category id, which starts at 0; this field is
			// separate from the id inside offerCategory.
			this.category_id = Integer.parseInt(categoryId);
        } catch (NumberFormatException e) {}
	}

	public OfferCategory getOfferCategory() {
		return offerCategory;
	}

	public void setOfferCategory(OfferCategory offerCategory) {
		this.offerCategory = offerCategory;
	}

	public int getRedeem_count() {
		return redeem_count;
	}

	public void setRedeem_count(int redeem_count) {
		this.redeem_count = redeem_count;
	}

	public int getRedeem_max() {
		return redeem_max;
	}

	public void setRedeem_max(int redeem_max) {
		this.redeem_max = redeem_max;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getHair_style() {
		return hair_style;
	}

	public void setHair_style(String hair_style) {
		this.hair_style = hair_style;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getBust() {
		return bust;
	}

	public void setBust(String bust) {
		this.bust = bust;
	}

	public String getCup() {
		return cup;
	}

	public void setCup(String cup) {
		this.cup = cup;
	}

	public String getWaist() {
		return waist;
	}

	public void setWaist(String waist) {
		this.waist = waist;
	}

	public String getHips() {
		return hips;
	}

	public void setHips(String hips) {
		this.hips = hips;
	}

	public Calendar getBirthday() {
		return birthday;
	}
	
	public String getBirthday_string() {
		// Uses the same readable date-time pattern as the offer dates and needs the birthday to be
		// set first.
		return DateTimeFormatterUtil.READABLE_DATE_TIME_FORMAT.format(birthday.getTime());
	}

	public void setBirthday(Date bday) {
		if (this.birthday == null) {
			this.birthday = Calendar.getInstance(TimeZone.getDefault());
		}
		this.birthday.setTime(bday);
	}
	
	/**
	 * Same failure behaviour as the string date setters above: a bad string keeps the previous
	 * value.
	 */
	public void setBirthday(String bday) {
		try {
			Date parsed = FORMATTER.parse(bday);
			// A fresh Calendar on success, as in the other string date setters; on failure the
			// earlier birthday object is left untouched.
			this.birthday = Calendar.getInstance(TimeZone.getDefault());
			this.birthday.setTime(parsed);
		} catch ( Exception e) {}
	}

	public String getBirthplace() {
		return birthplace;
	}

	public void setBirthplace(String birthplace) {
		this.birthplace = birthplace;
	}

	public String getBlood_type() {
		return blood_type;
	}

	public void setBlood_type(String blood_type) {
		this.blood_type = blood_type;
	}

	public String getDrinking() {
		return drinking;
	}

	public void setDrinking(String drinking) {
		this.drinking = drinking;
	}

	public String getSmoking() {
		return smoking;
	}

	public void setSmoking(String smoking) {
		this.smoking = smoking;
	}

	public String getCharming_feature() {
		return charming_feature;
	}

	public void setCharming_feature(String charming_feature) {
		this.charming_feature = charming_feature;
	}

	public String getHobbies() {
		return hobbies;
	}

	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}

	public String getFavorite_music() {
		return favorite_music;
	}

	public void setFavorite_music(String favorite_music) {
		this.favorite_music = favorite_music;
	}

	public String getFavorite_drink() {
		return favorite_drink;
	}

	public void setFavorite_drink(String favorite_drink) {
		this.favorite_drink = favorite_drink;
	}

	public String getType_of_men() {
		return type_of_men;
	}

	public void setType_of_men(String type_of_men) {
		this.type_of_men = type_of_men;
	}

	public String getThings_like() {
		return things_like;
	}

	public void setThings_like(String things_like) {
		this.things_like = things_like;
	}

	public String getLike_to_do() {
		return like_to_do;
	}

	public void setLike_to_do(String like_to_do) {
		this.like_to_do = like_to_do;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}
	

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	public ArrayList<String> getImages() {
		// Creates and stores an empty list on first read, so additions to the returned list stay
		// on this offer.
		if ( images == null ) {
			images = new ArrayList<String>();
		}
		return images;
	}

	@Override
	public String toString() {
		// A null headline appears as "null", and a null subheading adds nothing. So headline "A"
		// gives "A" plus a newline whether the subheading is null or empty.
		String result = this.headline + "\n";
		if ( subheading != null ) {
			result += this.subheading;
		}	
		return result;
	}

	public int hashCode(){
		// Built from the same text as equals, so equal offers always hash alike; id and every
		// other field play no part.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Offers with the same headline and subheading text count as equal.
		return (obj instanceof Offer) && this.toString().equals(obj.toString());
	}
	
	@Override
	public int compareTo(Offer another) {
		// Compares the other offer's text against this one's, which reverses natural order: with
		// headlines "A" and "B", B sorts first. A null argument returns 1, placing null before
		// this offer.
		return (another == null) ? 1 : another.toString().compareTo(this.toString());
	}
	
	/**
	 * Object.clone copies fields shallowly, so the image list and the category stay shared with the
	 * original; the Calendars are copied. The exception cannot occur because Offer implements Cloneable.
	 */
	public Offer clone(){
		Offer clone = null;
		try {
			clone = (Offer)super.clone();
		} catch ( CloneNotSupportedException e) {}
		if (clone != null) {
			// Each date gets its own Calendar, because the Date setters mutate their Calendar in
			// place and would otherwise change both copies.
			clone.active_start_date = copyOf(active_start_date);
			clone.active_end_date = copyOf(active_end_date);
			clone.updated_at = copyOf(updated_at);
			clone.birthday = copyOf(birthday);
		}
		return clone;
	}

	private static Calendar copyOf(Calendar c) {
		// Null stays null; otherwise Calendar.clone gives a separate Calendar with the same
		// instant and zone.
		return (c == null) ? null : (Calendar) c.clone();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must equal the read order in the Parcel constructor. Adding,
		// removing or reordering a write without the matching read shifts every value after it.
		dest.writeInt(id);
		dest.writeString(headline);
		dest.writeString(details);
		dest.writeString(subheading);
		dest.writeString(offercode);
		dest.writeString(time_left);
		dest.writeString(tz_value);
		dest.writeString(timed);
		// A missing date is written as 0 and read back as null, so a real instant of exactly 0
		// milliseconds also comes back null.
		if (active_start_date != null) {
			dest.writeLong(active_start_date.getTimeInMillis());
		} else {
			dest.writeLong(0);
		}
		if (active_end_date != null) {
			dest.writeLong(active_end_date.getTimeInMillis());
		} else {
			dest.writeLong(0);
		}
		dest.writeString(imageurl);
		dest.writeString(videoUrl);
		dest.writeString(price);
		dest.writeString(discount);
		if (updated_at != null) {
			dest.writeLong(updated_at.getTimeInMillis());
		} else {
			dest.writeLong(0);
		}
		
		dest.writeInt(redeem_max);
		dest.writeInt(redeem_count);
		dest.writeString(group_name);
		dest.writeInt(like_count);
		dest.writeString(url);
		
		dest.writeString(age);
		dest.writeString(hair_style);
		dest.writeString(height);
		dest.writeString(weight);
		dest.writeString(bust);
		dest.writeString(cup);
		dest.writeString(waist);
		dest.writeString(hips);
		if (birthday != null ) {
			dest.writeLong(birthday.getTimeInMillis());
		} else {
			dest.writeLong(0);
		}
		dest.writeString(birthplace);
		dest.writeString(blood_type);
		dest.writeString(drinking);
		dest.writeString(smoking);
		dest.writeString(charming_feature);
		dest.writeString(hobbies);
		dest.writeString(favorite_music);
		dest.writeString(favorite_drink);
		dest.writeString(type_of_men);
		dest.writeString(things_like);
		dest.writeString(like_to_do);
		dest.writeString(tagline);
		
		dest.writeInt(location_id);
		dest.writeString(location_name);
		dest.writeDouble(location_lat);
		dest.writeDouble(location_lng);
		dest.writeFloat(location_click_price);
		
		// Writes the class name before the category's own fields so the reader can find
		// OfferCategory.CREATOR; category_id follows after it.
		dest.writeParcelable(offerCategory, 0);
		dest.writeInt(category_id);
		
		dest.writeStringList(images);
		
	}

	/**
	 * Android looks up this static field by name to rebuild Offer objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {

		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes. The public constructor's defaults are not
	 * applied here, so every field takes its value from the Parcel.
	 */
	private Offer(Parcel in) {

		id = in.readInt();
		headline = in.readString();
		details = in.readString();
		subheading = in.readString();
		offercode = in.readString();
		time_left = in.readString();
		tz_value = in.readString();
		timed = in.readString();

		long active_start_dateLong = in.readLong();
		if (active_start_dateLong == 0L) {
			this.active_start_date = null;
		} else {
			// Rebuilt dates use the fixed zone constant rather than the default zone the setters
			// use; the instant is unchanged, but fields such as the hour may differ.
			this.active_start_date = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
			this.active_start_date.setTimeInMillis(active_start_dateLong);
		}

		long active_end_dateLong = in.readLong();
		if (active_end_dateLong == 0L) {
			this.active_end_date = null;
		} else {
			this.active_end_date = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
			this.active_end_date.setTimeInMillis(active_end_dateLong);
		}

		imageurl = in.readString();
		videoUrl = in.readString();
		price = in.readString();
		discount = in.readString();
		
		long updatedAtLong = in.readLong();
		if (updatedAtLong == 0L) {
			this.updated_at = null;
		} else {
			this.updated_at = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
			this.updated_at.setTimeInMillis(updatedAtLong);
		}
		
		redeem_max = in.readInt();
		redeem_count = in.readInt();
		group_name = in.readString();
		like_count = in.readInt();
		url = in.readString();
		age = in.readString();
		hair_style = in.readString();
		height = in.readString();
		weight = in.readString();
		bust = in.readString();
		cup = in.readString();
		waist = in.readString();
		hips = in.readString();

		long birthdayLong = in.readLong();
		if (birthdayLong == 0L) {
			this.birthday = null;
		} else {
			this.birthday = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE));
			this.birthday.setTimeInMillis(birthdayLong);
		}

		birthplace = in.readString();
		blood_type = in.readString();
		drinking = in.readString();
		smoking = in.readString();
		charming_feature = in.readString();
		hobbies = in.readString();
		favorite_music = in.readString();
		favorite_drink = in.readString();
		type_of_men = in.readString();
		things_like = in.readString();
		like_to_do = in.readString();
		tagline = in.readString();
		
		location_id = in.readInt();
		location_name = in.readString();
		location_lat = in.readDouble();
		location_lng = in.readDouble();
		location_click_price = in.readFloat();
		
		// The class loader lets the Parcel resolve the class name written by writeParcelable; a
		// category that was null when written comes back null.
		offerCategory = (OfferCategory) in.readParcelable(OfferCategory.class.getClassLoader());
		category_id = in.readInt();
		
		// The reader fills a new list, so images is never null after unparcelling.
		images = new ArrayList<String>();
		in.readStringList(images);
		
	}
	
}
