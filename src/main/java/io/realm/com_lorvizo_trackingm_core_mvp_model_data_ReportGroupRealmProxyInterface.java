package io.realm;

/**
 * Field accessors of ReportGroup, as Realm's annotation processor generates them for its proxy.
 */
public interface com_lorvizo_trackingm_core_mvp_model_data_ReportGroupRealmProxyInterface {
    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$resourceId();

    void realmSet$resourceId(String value);
}
