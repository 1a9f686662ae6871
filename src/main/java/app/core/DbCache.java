/*
 * Keeps string key-value pairs in a ConcurrentHashMap that mirrors a JSON record in an
 * EventDatabase. All database work runs on one single-thread executor. The constructor queues a
 * load of record 1 into the map, and each put queues a task that updates the map and rewrites all
 * of it into record 1 as {"cachmap":[{"k":…,"v":…}]}. Tasks run in queue order, so a put issued
 * after construction is applied after the load. Lookups read the map directly and may miss values
 * until the load task has run.
 */
package app.core;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics2.EventDatabase;

import app.log.Logger;

public class DbCache {
    /**
     * Created lazily by getInstance without synchronization. Until it exists, getValue returns ""
     * and putStatic drops the write.
     */
    private static DbCache instance;
    /**
     * Opened on the executor thread at the start of the load task; save tasks skip the database
     * write while it is null.
     */
    private EventDatabase store = null;
    ExecutorService executor = Executors.newSingleThreadExecutor();
    private ConcurrentHashMap cache = new ConcurrentHashMap();

    DbCache(Context context) {
        load(context);
    }

    /**
     * Returns "" when no instance exists, but null when the instance has no entry for the key.
     */
    public static String getValue(String key) {
        return DbCache.instance != null ? DbCache.instance.lookup(key) : "";
    }

    public static DbCache getInstance(Context context) {
        if(DbCache.instance == null) {
            DbCache.instance = new DbCache(context);
        }
        return DbCache.instance;
    }

    public static void putStatic(String key, String value) {
        if(DbCache.instance != null) {
            DbCache.instance.put(key, value);
        }
    }

    public String lookup(String key) {
        return (String)this.cache.get(key);
    }

    public void load(final Context context) {
        try {
            executor.execute(new Runnable() {
                public void run() {
                    DbCache.this.store = EventDatabase.open(context);
                    try {
                        // Record 1 holds the whole map. Each array element is read as a string and
                        // parsed again as a JSON object.
                        String json = DbCache.this.store.read(1);
                        if(!StringUtils.isBlank(json)) {
                            JSONObject root = new JSONObject(json);
                            // If "cachmap" is missing, entries is null and the loop throws; the
                            // catch below drops the error without logging, and the map stays
                            // empty.
                            JSONArray entries = root.optJSONArray("cachmap");
                            for(int index = 0; index < entries.length(); ++index) {
                                JSONObject entry = new JSONObject(entries.getString(index));
                                String key = "";
                                if(entry.has("k")) {
                                    key = entry.getString("k");
                                }

                                String value = "";
                                if(entry.has("v")) {
                                    value = entry.getString("v");
                                }

                                // Entries with a blank key are skipped, and an entry with no "v"
                                // is stored as "".
                                if(!StringUtils.isBlank(key) && DbCache.this.cache != null) {
                                    DbCache.this.cache.put(key, value);
                                }
                            }

                            Logger.debug("DBCachUtil 初始化获取数据库中缓存保存到map " + entries.toString());
                            return;
                        }

                        Logger.debug("DBCachUtil 初始化获取数据库种缓存数据为空 ");
                        return;
                    }
                    catch(Exception e) {
                        return;
                    }
                }
            });
        }
        catch(Exception e) {
            Logger.debug("DBCachUtil 初始化获 error " + e.getLocalizedMessage());
        }
    }

    /**
     * Both put and putStatic go through here; any exception is only logged.
     */
    public void put(String key, String value) {
        try {
            this.saveToDatabase(key, value);
        }
        catch(Exception e) {
            Logger.debug(e.getMessage());
        }
    }

    public void saveToDatabase(final String key, final String value) {
        try {
            executor.execute(new Runnable() {
                public void run() {
                    if(DbCache.this.cache == null) {
                        return;
                    }

                    // The map is updated before the store check, so the value is readable in
                    // memory even when no database is open.
                    DbCache.this.cache.put(key, value);
                    if(DbCache.this.store == null) {
                        return;
                    }

                    // Every put serializes the full map, so each write grows with the number of
                    // entries.
                    JSONArray entries = new JSONArray();
                    Iterator iterator = DbCache.this.cache.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry cacheEntry = (Map.Entry) iterator.next();
                        JSONObject item = new JSONObject();
                        try {
                            item.putOpt("k", cacheEntry.getKey());
                            item.putOpt("v", cacheEntry.getValue());
                        } catch (JSONException e) {
                            Logger.debug(e.getMessage());
                        }
                        entries.put(item);
                    }

                    JSONObject root = new JSONObject();
                    try {
                        root.putOpt("cachmap", entries);
                        // Writes to record 1, the same record that load reads.
                        DbCache.this.store.write(1,root.toString());
                        Logger.debug("当前保存所有缓存数据到数据库" + root);
                    }
                    catch(JSONException e) {
                        Logger.debug(e.getMessage());
                        return;
                    }
                    catch(Exception e) {
                        Logger.debug(e.getMessage());
                    }
                }
            });
        }
        catch(Exception e) {
            Logger.debug("DBCachUtil 初始化获 error " + e.getLocalizedMessage());
        }
    }
}
