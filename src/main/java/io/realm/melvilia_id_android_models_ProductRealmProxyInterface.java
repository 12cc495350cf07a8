/*
 * Declares the get and set pairs for a product's stored fields: a string id and name, an int type,
 * and a link to one ProductGroup object.
 */
package io.realm;

import melvilia.id.android.models.ProductGroup;

public interface melvilia_id_android_models_ProductRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public ProductGroup realmGet$group();
    public void realmSet$group(ProductGroup value);
}
