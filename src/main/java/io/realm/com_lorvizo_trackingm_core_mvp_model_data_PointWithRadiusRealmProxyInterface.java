package io.realm;

/**
 * Field accessors of PointWithRadius, as Realm's annotation processor generates them for its proxy.
 */
public interface com_lorvizo_trackingm_core_mvp_model_data_PointWithRadiusRealmProxyInterface {
    long realmGet$id();

    void realmSet$id(long value);

    Double realmGet$lat();

    void realmSet$lat(Double value);

    Double realmGet$lon();

    void realmSet$lon(Double value);

    Double realmGet$radius();

    void realmSet$radius(Double value);
}
