/*
 * Caches promotional offers and products, each in its own Hashtable keyed by the item's id as a
 * string, inside one process-wide instance. startLoading asks the loader for a single item and
 * relays its callbacks to whichever listener is stored when they fire. On completion the item goes
 * into the product or offer table, depending on the flag. getInstance swaps the listener only when
 * a non-null one is given, and removeListener clears it.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanGCMPromoProdLoader;

import java.util.Hashtable;

public class GCMPromoOffersManager {

	private static GCMPromoOffersManager instance = null;
	private Hashtable<String,Offer> promoOffers;
	private Hashtable<String,Offer> promoProducts;
	private MilanGCMPromoProdLoader.LoadingGCMOfferProdListener _listener;
	
	private GCMPromoOffersManager(MilanGCMPromoProdLoader.LoadingGCMOfferProdListener listener) {
		if (listener != null) this._listener = listener;
		promoOffers = new Hashtable<String,Offer>();
		promoProducts = new Hashtable<String,Offer>();
	}
	
	public static GCMPromoOffersManager getInstance(MilanGCMPromoProdLoader.LoadingGCMOfferProdListener listener) {
		if (instance == null) {
			instance = new GCMPromoOffersManager(listener);
		} else {
			if (listener != null) instance._listener = listener;
		}
		return instance;
	}
	
	public Boolean hasOffer(String str_id){
		return promoOffers.containsKey(str_id);
	}
	
	public Offer getOffer(String str_id){
		return (promoOffers.containsKey(str_id)) ? promoOffers.get(str_id) : null;
	}
	
	/**
	 * Null offers are ignored; an offer whose id is already present replaces the earlier one.
	 * addProduct follows the same rule.
	 */
	public void addOffer(Offer offer){
		if (offer!=null)
			promoOffers.put(String.valueOf(offer.getId()), offer);
	}
	
	public void destroyOfferList(){
		promoOffers.clear();
	}
	
	public void removeListener() {
		_listener = null;
	}
	
	public Boolean hasProduct(String str_id){
		return promoProducts.containsKey(str_id);
	}
	
	public Offer getProduct(String str_id){
		return (promoProducts.containsKey(str_id)) ? promoProducts.get(str_id) : null;
	}
	
	public void addProduct(Offer offer){
		if (offer!=null)
			promoProducts.put(String.valueOf(offer.getId()), offer);
	}
	
	public void startLoading(String item_id, String location_id, String server_id, Boolean isProduct) {
		// Copied into a final local so the anonymous listener can read it; unboxing it there needs
		// a non-null flag.
		final Boolean is_product = isProduct;
		MilanGCMPromoProdLoader.loadGCMOfferProd(item_id, location_id, server_id, isProduct, new MilanGCMPromoProdLoader.LoadingGCMOfferProdListener() {
			@Override
			public void onStart() {
				if (_listener != null) {
					_listener.onStart();
				}
			}
			
			@Override
			public void onError(String msg) {
				if (_listener != null) {
					_listener.onError(msg);
				}
			}
			
			@Override
			public void onComplete(Offer item) {
				// With no listener present, the result is neither cached nor delivered.
				if (_listener != null) {
					if (is_product){
						addProduct(item);
					}else{
						addOffer(item);
					}
					_listener.onComplete(item);
				}
			}
		});	
	}
	
	public void cancelLoading() {
		MilanGCMPromoProdLoader.cancelLoading();
	}
	
	public void destroyProductList(){
		promoProducts.clear();
	}

	public static void destroyInstance() {
		instance._listener = null;
		instance.promoOffers = null;
		instance.promoProducts = null;
		instance = null;
	}
}
