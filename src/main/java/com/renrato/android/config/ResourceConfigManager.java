/*
 * Keeps named ResourceConfig entries, and the name of the current one, in a process-wide enum
 * singleton. reload(Context) first reads the private dump file, and if that leaves no entries it
 * builds four hard-coded ones with loadInternal. dump writes the current name followed by the
 * whole map, and reload(InputStream) reads them back in the same order. switchMode checks a name,
 * stores it as current and pushes that entry's API URL and web host into the app's service
 * provider. The map and currentResource are the state all these methods share.
 */
package com.renrato.android.config;

import android.content.Context;

import com.renrato.android.application.MingxinpianApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * <br>
 * the resource config means
 * <ul>
 * <li>API server host</li>
 * <li>XMPP server host and port</li>
 * </ul>
 *
 */
public enum ResourceConfigManager {
    /**
     * <br>
     * the design is to make config manager singleton
     */
    INSTANCE;

    public static final String RELEASE_DOMAIN = "api.app.example";
    public static final String RELEASE_XMPP_HOST = "chat.app.example";
    public static final String RELEASE_XMPP_DOMAIN = "chat.app.example";
    public static final String RELEASE_WEB_HOST = "http://e.app.example";

    public static final String DEBUG_DOMAIN = "203.0.113.10:8080/server_api";
    public static final String DEBUG_XMPP_HOST = "203.0.113.10";
    public static final String DEBUG_XMPP_DOMAIN = "chat.debug.example";

    public static final String DEBUG_INTRA_DOMAIN = "192.168.3.245:18080/foxpro-ws";
    public static final String DEBUG_INTRA_XMPP_HOST = "192.168.3.245";
    public static final String DEBUG_WEB_HOST = "http://test.app.example";

    public static final String ALPHA_DOMAIN = "alpha.service.example";

    /**
     * Each hard-coded entry in loadInternal uses this port.
     */
    private static final int XMPP_PORT = 5222;

    /**
     * Map keys for the hard-coded entries. Only RELEASE, DEBUG and CUSTOM have switch shortcuts;
     * ALPHA is reached through switchMode(ALPHA).
     */
    public static final String RELEASE = "release";
    public static final String DEBUG = "debug";
    public static final String ALPHA = "alpha";

    public static final String CUSTOM = "custom";

    /**
     * Null until reload or switchMode sets it. While it names no entry, getCurrentResourceConfig
     * returns null. It is volatile so that a switch made on one thread is seen by the others.
     */
    private volatile String currentResource;

    /**
     * Name of the file in the app's private storage that dump(Context) writes and reload(Context)
     * reads.
     */
    private static final String RESOURCE_CONFIG_DUMP = "resource-config.dump";

    public static ResourceConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * reload(InputStream) and loadInternal replace its contents while holding its monitor; the
     * other methods read and write it directly.
     */
    private Map<String, ResourceConfig> resourceConfigs = new HashMap<String, ResourceConfig>();

    /**
     * A null name is stored as a key like any other, and an existing name is overwritten.
     */
    public void addConfig(String name, ResourceConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null!");
        }

        resourceConfigs.put(name, config);
    }

    /**
     * Removing the current mode leaves currentResource unchanged, so getCurrentResourceConfig then
     * returns null.
     */
    public void removeConfig(String name) {
        resourceConfigs.remove(name);
    }

    public void setReleaseConfig(ResourceConfig resource) {
        addConfig(RELEASE, resource);
    }

    public void setDebugConfig(ResourceConfig resource) {
        addConfig(DEBUG, resource);
    }

    public void setCustomConfig(ResourceConfig resource) {
        addConfig(CUSTOM, resource);
    }

    public void setAlphaConfig(ResourceConfig resource) {
        addConfig(ALPHA, resource);
    }

    public ResourceConfig getCustomConfig() {
        return getConfig(CUSTOM);
    }

    public ResourceConfig getReleaseConfig() {
        return getConfig(RELEASE);
    }

    public ResourceConfig getDebugConfig() {
        return getConfig(DEBUG);
    }


    public ResourceConfig getConfig(String name) {
        return resourceConfigs.get(name);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change this manager.
     */
    public Map<String, ResourceConfig> getResourceConfigs() {
        return resourceConfigs;
    }

    /**
     * Returns null when no dump file exists. A returned stream is closed by reload(InputStream).
     */
    protected InputStream getDumpedConfigs(final Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput(RESOURCE_CONFIG_DUMP);
        } catch (FileNotFoundException e) {

        }

        return inputStream;
    }

    /**
     * <br>
     * try to load from dump data, if not exists, load it from hard code
     *
     * @param context
     */
    public void reload(Context context) {
        // If the map is still empty after the dump step, the four hard-coded entries are loaded.
        // loadInternal does not select a mode, though, so a caller must still switch to one before
        // getCurrentResourceConfig returns an entry.
        final InputStream in = getDumpedConfigs(context);
        if (in != null) {
            reload(in);
        }

        if (this.isEmpty()) {
            loadInternal();
        }
    }

    /**
     * if {@link #resourceConfigs} is empty
     *
     * @return
     */
    public boolean isEmpty() {
        return resourceConfigs.isEmpty();
    }

    /**
     * load from {@link InputStream}
     *
     * @param in
     */
    public void reload(InputStream in) {
        ObjectInputStream ois = null;
        try {
            // Only HashMap, ResourceConfig and String may be resolved from the stream. Any other
            // class raises InvalidClassException, which is caught below as an IOException. A new
            // non-primitive field type in ResourceConfig has to be allowed here, or every dump
            // will be rejected.
            ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    final String name = desc.getName();
                    if (!HashMap.class.getName().equals(name)
                            && !ResourceConfig.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "unexpected class in resource config dump");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Read order must match dump(OutputStream): the mode name first, then the map.
            // currentResource takes the saved name as soon as it is read, before the map is read
            // or switchMode checks the name.
            currentResource = (String) ois.readObject();
            Map<String, ResourceConfig> resourceConfigs = (Map<String, ResourceConfig>) ois
                    .readObject();

            // The map is cleared only after both objects have been read, so a failed read leaves
            // the earlier entries in place. A null saved map leaves the map empty, and the
            // switchMode call then throws.
            synchronized (this.resourceConfigs) {
                this.resourceConfigs.clear();
                if (resourceConfigs != null) {
                    this.resourceConfigs.putAll(resourceConfigs);
                }
            }
            // An unknown saved name throws IllegalArgumentException, which is not caught here; the
            // stream is still closed by the finally block.
            switchMode(currentResource);
        } catch (IOException e) {
            // ignore this exception, we will rest to use hard code
        } catch (ClassNotFoundException e) {
            // ignore this exception, we will rest to use hard code
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * dump the configurations into {@link OutputStream}
     *
     * @param os
     */
    public void dump(OutputStream os) {
        // Writes the current mode name, then the map. Errors are swallowed, and a truncated file
        // is later rejected by reload(InputStream).
        try {
            final ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(this.currentResource);
            oos.writeObject(this.resourceConfigs);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * dump the configurations into {@link FileOutputStream}
     *
     * @param context
     */
    public void dump(final Context context) {
        try {
            // MODE_PRIVATE replaces any earlier dump file. The stream is closed inside
            // dump(OutputStream).
            final FileOutputStream fos = context.openFileOutput(RESOURCE_CONFIG_DUMP,
                    Context.MODE_PRIVATE);
            dump(fos);
        } catch (FileNotFoundException e) {

        }
    }

    /**
     * Clears the map and adds four entries. Release uses the release hosts. Alpha uses the release
     * hosts with ALPHA_DOMAIN as its API URL and the debug flag on. Debug uses the debug hosts.
     * Custom pairs DEBUG_XMPP_HOST and DEBUG_DOMAIN with RELEASE_XMPP_DOMAIN. currentResource is
     * left as it was, so only a name among these four still resolves.
     */
    public void loadInternal() {
        synchronized (resourceConfigs) {
            resourceConfigs.clear();
            final ResourceConfig releaseConfig = new ResourceConfig();
            releaseConfig.setDebuggable(false);
            releaseConfig.setWebHost(RELEASE_WEB_HOST);
            releaseConfig.setXmppServerDomain(RELEASE_XMPP_DOMAIN);
            releaseConfig.setXmppServerPort(XMPP_PORT);
            releaseConfig.setXmppServerHost(RELEASE_XMPP_HOST);
            releaseConfig.setApiServerUrl(RELEASE_DOMAIN);
            setReleaseConfig(releaseConfig);

            final ResourceConfig alphaConfig = new ResourceConfig();
            alphaConfig.setDebuggable(true);
            alphaConfig.setWebHost(RELEASE_WEB_HOST);
            alphaConfig.setXmppServerDomain(RELEASE_XMPP_DOMAIN);
            alphaConfig.setXmppServerPort(XMPP_PORT);
            alphaConfig.setXmppServerHost(RELEASE_XMPP_HOST);
            alphaConfig.setApiServerUrl(ALPHA_DOMAIN);
            setAlphaConfig(alphaConfig);

            final ResourceConfig debugConfig = new ResourceConfig();
            debugConfig.setDebuggable(true);
            debugConfig.setWebHost(DEBUG_WEB_HOST);
            debugConfig.setXmppServerDomain(DEBUG_XMPP_DOMAIN);
            debugConfig.setXmppServerPort(XMPP_PORT);
            debugConfig.setXmppServerHost(DEBUG_XMPP_HOST);
            debugConfig.setApiServerUrl(DEBUG_DOMAIN);
            setDebugConfig(debugConfig);

            final ResourceConfig customConfig = new ResourceConfig();
            customConfig.setDebuggable(true);
            customConfig.setWebHost(DEBUG_WEB_HOST);
            customConfig.setXmppServerDomain(RELEASE_XMPP_DOMAIN);
            customConfig.setXmppServerPort(XMPP_PORT);
            customConfig.setXmppServerHost(DEBUG_XMPP_HOST);
            customConfig.setApiServerUrl(DEBUG_DOMAIN);
            setCustomConfig(customConfig);
        }
    }

    /**
     * 切换模式
     *
     * @param key
     */
    public void switchMode(String key) {
        // Rejects an unknown key before changing anything. For example, after loadInternal,
        // switchMode(DEBUG) sets the service provider's domain to DEBUG_DOMAIN and its web host to
        // DEBUG_WEB_HOST. The choice is not saved until dump is called.
        if (!resourceConfigs.containsKey(key)) {
            throw new IllegalArgumentException("we don't have mode for :" + key);
        }
        currentResource = key;
        MingxinpianApp.getServiceProvider().setDomain(getCurrentResourceConfig().getApiServerUrl());
        MingxinpianApp.getServiceProvider().setWebHost(
                getCurrentResourceConfig().getWebHost());

    }

    public void switchDebugMode() {
        switchMode(DEBUG);
    }

    public void switchReleaseMode() {
        switchMode(RELEASE);
    }

    public void switchCustomMode() {
        switchMode(CUSTOM);
    }

    /**
     * A live view of the map's keys, not a snapshot.
     */
    public Set<String> currentModes() {
        return resourceConfigs.keySet();
    }

    public String currentMode() {
        return currentResource;
    }

    public ResourceConfig getCurrentResourceConfig() {
        return resourceConfigs.get(currentResource);
    }
}
