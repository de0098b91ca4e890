/*
 * Static facade for registering configuration items: every call is forwarded to a StaticImpl that
 * the class initializer creates by reflection from the LoaderAgent$StaticWrapper class. Callers
 * first build an Item through one of the newItem overloads, then pass it to register to get an
 * ItemInstance. Each overload starts from the implementation's blank item and fills in some of
 * block name, file name, config xclass, save flag, change listeners and permission. When that
 * class is absent the nested interfaces stay usable, but every static method fails because each
 * one goes through getImpl.
 */
package com.caltenia.xplatform.loader;

import com.caltenia.log.Log;
import com.caltenia.xplatform.XUpgrade;
import com.caltenia.xplatform.Xclass;

import java.io.File;
import java.util.Collection;

public final class Loader {

    /**
     * Mutable description of one configuration block; the newItem factories below only ever call
     * its setters, and the implementation reads the rest.
     */
    public static interface Item {

        String getBlockName();

        String getFileName();

        String getConfigXclass();

        boolean getSaveOnChange();

        Collection<? extends OnChange> getOnChange();

        OnCreate getOnCreate();

        OnLoad getOnLoad();

        boolean getSetDefaults();

        String getPermission();

        void setBlockName(String blockName);

        void setFileName(String fileName);

        void setConfigXclass(String configXclass);

        void setSaveOnChange(boolean saveOnChange);

        void setOnChange(Collection<? extends OnChange> onChange);

        void setOnCreate(OnCreate onCreate);

        void setOnLoad(OnLoad onLoad);

        void setSetDefaults(boolean setDefaults);

        void setPermission(String permission);

    }

    /**
     * Handle returned by register, exposing the registered item, its file, its log and the value
     * returned by read.
     */
    public static interface ItemInstance {

        Object read();

        Item getItem();

        Log getLog();

        File getFile();

    }

    /**
     * Listener supplied through the Item's onChange collection; it receives a path and a value and
     * may throw any exception.
     */
    public static interface OnChange {
        void onChange(String path, Object value) throws Exception;
    }

    public static interface OnLoad {

        /**
         * Receives the instance together with an XUpgrade.Xml and may throw any exception.
         */
        void onLoad(ItemInstance instance, XUpgrade.Xml xml) throws Exception;

    }

    public static interface OnCreate {

        /**
         * Produces an XUpgrade.Xml for the given instance.
         */
        XUpgrade.Xml onCreate(ItemInstance instance) throws Exception;

    }

    /**
     * Only the static members are used, so no instance can be created.
     */
    private Loader() {
    }

    /**
     * Contract the reflectively loaded class must implement; all public static methods delegate to
     * a single shared instance of it.
     */
    public static interface StaticImpl {

        ItemInstance register(Item item);

        ItemInstance register(Item item, Log log);

        boolean updateConfig(String blockName, Object newValue, String path) throws Exception;

        Item newItem();

    }

    /**
     * Stays null when the agent class cannot be found; getImpl turns that into an
     * IllegalStateException at call time instead of failing while this class loads.
     */
    private static StaticImpl staticImpl;

    static {
        try {
            // asSubclass throws ClassCastException if the loaded class does not implement
            // StaticImpl; being a RuntimeException it is rethrown below and class initialization
            // fails.
            Class<? extends StaticImpl> clazz = Class.forName(
                "com.caltenia.agentspace.agents.LoaderAgent$StaticWrapper").asSubclass(StaticImpl.class);
            // newInstance needs an accessible no-argument constructor; its checked
            // InstantiationException or IllegalAccessException reaches the last catch and is
            // wrapped in IllegalStateException.
            staticImpl = clazz.newInstance();
        } catch (ClassNotFoundException impossibleToUse) {
            // Loader is not used from Agent, only Loader interface is available
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ItemInstance register(Item item) {
        return getImpl().register(item);
    }

    public static ItemInstance register(Item item, Log log) {
        return getImpl().register(item, log);
    }

    public static boolean updateConfig(String blockName, Object newValue, String path)
        throws Exception {
        return getImpl().updateConfig(blockName, newValue, path);
    }

    public static Item newItem() {
        return getImpl().newItem();
    }

    /**
     * Each longer overload builds on a shorter one, so every item starts from getImpl().newItem()
     * and block name and file name are always set first.
     */
    public static Item newItem(String blockName, String fileName) {
        Item item = newItem();
        item.setBlockName(blockName);
        item.setFileName(fileName);
        return item;
    }

    public static Item newItem(String blockName, String fileName, String configXclass) {
        Item item = newItem(blockName, fileName);
        item.setConfigXclass(configXclass);
        return item;
    }

    /**
     * Unlike the overloads taking saveOnChange, this one leaves the save flag as the
     * implementation's new item has it.
     */
    public static Item newItem(String blockName, String fileName, String configXclass,
                               String permission) {
        Item item = newItem(blockName, fileName);
        item.setConfigXclass(configXclass);
        item.setPermission(permission);
        return item;
    }

    /**
     * Class variants convert conf with Xclass.toXclass and delegate to the matching String
     * variant, so both forms produce the same item.
     */
    public static Item newItem(String blockName, String fileName, Class conf) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), null);
    }

    public static Item newItem(String blockName, String fileName, Class conf, String permission) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), permission);
    }

    public static Item newItem(String blockName, String fileName, String configXclass,
                               boolean saveOnChange, String permission) {
        Item item = newItem(blockName, fileName, configXclass);
        item.setSaveOnChange(saveOnChange);
        item.setPermission(permission);
        return item;
    }

    public static Item newItem(String blockName, String fileName, String configXclass,
                               boolean saveOnChange) {
        // The two nulls select the six-argument String overload, leaving onChange and permission
        // null.
        return newItem(blockName, fileName, configXclass, saveOnChange, null, null);
    }

    public static Item newItem(String blockName, String fileName, Class conf, boolean saveOnChange,
                               String permission) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), saveOnChange, permission);
    }

    public static Item newItem(String blockName, String fileName, Class conf, boolean saveOnChange) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), saveOnChange, null, null);
    }

    /**
     * Goes through the five-argument overload, so save flag and permission are set before the
     * listeners.
     */
    public static Item newItem(String blockName, String fileName, String configXclass,
                               boolean saveOnChange, Collection<? extends OnChange> onChange,
                               String permission) {
        Item item = newItem(blockName, fileName, configXclass, saveOnChange, permission);
        item.setOnChange(onChange);
        return item;
    }

    public static Item newItem(String blockName, String fileName, String configXclass,
                               boolean saveOnChange, Collection<? extends OnChange> onChange) {
        return newItem(blockName, fileName, configXclass, saveOnChange, onChange, null);
    }

    public static Item newItem(String blockName, String fileName, Class conf, boolean saveOnChange,
                               Collection<? extends OnChange> onChange, String permission) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), saveOnChange, onChange,
            permission);
    }

    public static Item newItem(String blockName, String fileName, Class conf, boolean saveOnChange,
                               Collection<? extends OnChange> onChange) {
        return newItem(blockName, fileName, Xclass.toXclass(conf), saveOnChange, onChange, null);
    }

    /**
     * Single null check shared by every delegating method.
     */
    private static StaticImpl getImpl() {
        if (staticImpl == null) {
            throw new IllegalStateException(
                "Loader interface: LoaderAgent class not accessible.");
        }
        return staticImpl;
    }

}
