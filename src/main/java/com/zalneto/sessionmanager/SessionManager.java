/*
 * Persists terminal session settings as one data file per session, named after the session, in a
 * static directory. getHolderForDataFile reads a file's mode tag and builds a local, Telnet or SSH
 * holder from the other tags, and writeDataFileForHolder writes the tags that match the holder's
 * type. restoreItems loads every file in the directory in order of modification time.
 * restoreItemsWithOldFormatSupport first migrates the older string-set preference, rewriting each
 * entry as a data file and then removing the preference. setDir must run before any other call,
 * because every path is built from dir.
 */
package com.zalneto.sessionmanager;

import android.content.SharedPreferences;

import com.zalneto.terminal.DataFile;
import com.zalneto.terminal.TerminalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class SessionManager {

	private final static String tag_name = "name";
    private final static String tag_mode = "mode";
    private final static String tag_host = "host";
    private final static String tag_user = "user";
    private final static String tag_port = "port";
    private final static String tag_key = "pubkey";
    private final static String tag_agent = "agent";
    private final static String tag_env = "env";
    private final static String tag_compression = "compression";
    private final static String tag_ssl = "ssl";
    private final static String tag_number = "number";
    
    private final static String tag_profiles = "profiles";
    /**
     * Delimiters of the old preference format, split on by restoreItemsOld.
     */
    private final static String separator = (char)1 + "";
    private final static String separatorProp = (char)2 + "";
    
    /**
     * Shared by every method, and null until setDir is called.
     */
    private static String dir;
    
    public static void setDir(String newdir) {
    	dir = newdir;
    }
    
    public static String getDir() {
    	return dir;
    }

    public static boolean containsDataFile(String name) {
    	File file = new File(dir + "/" + name);
    	return file.exists();
    }
    
    public static void removeDataFile(String name) {
    	File file = new File(dir + "/" + name);
    	file.delete();
    }
    
    /**
     * The mode tag picks the holder class, and a mode matching none of the three types returns
     * null. A missing or non-numeric mode makes parseInt throw. The file name becomes the holder's
     * name, compression is true only for the stored string "1", and date is left for the caller to
     * set.
     */
    public static TerminalHolder getHolderForDataFile(String df) {
    	DataFile file = new DataFile();
    	file.open(dir + "/" + df);
    	
    	int type = Integer.parseInt(file.getDataForTag(tag_mode));
    	TerminalHolder holder = null;
    	
    	if (type == TerminalSession.TYPE_SSH) {
    		holder = new SshHolder(file.getDataForTag(tag_host), file.getDataForTag(tag_port),
    			file.getDataForTag(tag_user));
    		SshHolder h = (SshHolder)holder;
    		h.compression = file.getDataForTag(tag_compression).equals("1");
			h.pubkey = file.getDataForTag(tag_key);
    		h.env = file.getDataForTag(tag_env);
    		h.name = df;
    	} else if (type == TerminalSession.TYPE_TELNET) {
    		holder = new TelnetHolder(file.getDataForTag(tag_host), file.getDataForTag(tag_port));
    		TelnetHolder h = (TelnetHolder)holder;
    		h.env = file.getDataForTag(tag_env);
    		h.name = df;
    	} else if (type == TerminalSession.TYPE_LOCAL) {
    		holder = new TerminalHolder();
    		holder.name = df;
    	}
    	
    	file.free();
    	
    	return holder;
    }
    
    /**
     * The tags written depend on type. Type 2 writes only the mode, which is all
     * getHolderForDataFile reads back for it. The holder's date becomes the file's modification
     * time, as restoreItems sets it.
     */
    public static void writeDataFileForHolder(TerminalHolder holder) {
    	String file = holder.name;
    	String mode = Integer.toString(holder.type);
    	
    	DataFile wr = new DataFile();
		wr.open(dir + "/" + file);

    	if (holder.type == TerminalSession.TYPE_SSH) {
    		SshHolder hh = (SshHolder)holder;
    		String host = hh.host;
			String port = hh.port;
			String user = hh.username;
			String env = hh.env;
			String key = hh.pubkey;
			// Stored as "1" or "0", the form that getHolderForDataFile compares against.
			String compr = hh.compression ? "1" : "0";
            
            // Tag names and values are parallel arrays, matched by index.
            wr.write(new String[] {tag_mode, tag_host, tag_port, tag_user,
    				tag_env, tag_key, tag_compression},
                    new String[] {mode, host, port, user,
    				env, key, compr});
            
    	} else if (holder.type == TerminalSession.TYPE_TELNET) {
    		TelnetHolder hh = (TelnetHolder)holder;
    		String host = hh.host;
			String port = hh.port;
    		String env = hh.env;

            wr.write(new String[] {tag_mode, tag_host, tag_port,
    				tag_env},
                    new String[] {mode, host, port,
    				env});
    		
    	} else if (holder.type == TerminalSession.TYPE_LOCAL) {
            wr.write(new String[] {tag_mode},
                    new String[] {mode});
    	}

        wr.free();
        holder.date = new File(dir + "/" + file).lastModified();
    }
    
    /**
     * Sorts by last-modified time, oldest first, then stamps each holder with its file's time.
     * Because writeDataFileForHolder updates that time, saving a session again moves it last on
     * the next restore.
     */
    public static ArrayList<TerminalHolder> restoreItems(){
    	ArrayList<TerminalHolder> holders = new ArrayList<TerminalHolder>();
    	File fdir = new File(dir);
    	File[] files = fdir.listFiles();
    	ArrayList<File> fl = new ArrayList<File>(Arrays.asList(files));
    	
    	Collections.sort(fl, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				return o1.lastModified() <= o2.lastModified() ? -1 : 1;
			}
		});
    	
    	for (File file : fl) {
    		TerminalHolder holder = getHolderForDataFile(file.getName());
    		holder.date = file.lastModified();
    		holders.add(holder);
    	}
    	
    	return holders;
    }

    /**
     * When the old key exists, the restored entries are written to their own files and the key is
     * removed, so the migration runs only once. The returned list is the migrated holders, not a
     * reread of the directory.
     */
    public static ArrayList<TerminalHolder> restoreItemsWithOldFormatSupport(SharedPreferences preferences){
    	//Old format: entries joined by separator, each entry is key + separatorProp + value
    	if (preferences.contains(tag_profiles)) {
    		ArrayList<TerminalHolder> restored = restoreItemsOld(preferences);
    		for (TerminalHolder term : restored) {
    			writeDataFileForHolder(term);
    		}
    		// apply saves in the background, so this return does not wait for the write.
    		preferences.edit().remove(tag_profiles).apply();
    		return restored;
    	}
    	
    	return restoreItems();
    }
    
    /**
     * Each string in the set is one profile, and its number tag gives its index in the result,
     * which puts the unordered set back in order.
     */
    public static ArrayList<TerminalHolder> restoreItemsOld(SharedPreferences preferences){
    	ArrayList<TerminalHolder> restored = new ArrayList<TerminalHolder>();
    	
    	Set<String> profiles = preferences.getStringSet(tag_profiles, null);
    	
    	if (profiles != null){
    		TerminalHolder[] arr = new TerminalHolder[profiles.size()];
    		Iterator<String> iter = profiles.iterator();
    		while (iter.hasNext()){
    			String value = iter.next();
    			TerminalHolder newItem;
    			Map<String, String> map = new HashMap<String, String>();
    			
    			// Each piece is one key/value pair. Splitting with limit 2 keeps any later
    			// separatorProp inside the value, and pieces without one are dropped.
    			String[] tags = value.split(separator);
    			for (int i = 0; i < tags.length; i++){
    				if (!tags[i].isEmpty()){
    					String[] values = tags[i].split(separatorProp, 2);
    					if (values.length == 2){
    						map.put(values[0], values[1]);
    					}
    				}
    			}
    			
    			// A missing or non-numeric mode makes parseInt throw, which stops the whole
    			// restore.
    			int mode = Integer.parseInt(map.get(tag_mode));
    			switch (mode){
    			case TerminalSession.TYPE_LOCAL:
    				newItem = new TerminalHolder();
    				break;
    			case TerminalSession.TYPE_SSH:
    				newItem = new SshHolder(map.get(tag_host), map.get(tag_port), map.get(tag_user));
    				
    				// Missing optional tags keep the holder defaults: empty pubkey and env, with
    				// compression and agent false.
    				String tagValue = map.get(tag_key);
    				if (tagValue != null){
    					((SshHolder)newItem).pubkey = tagValue;
    				}
    				
    				tagValue = map.get(tag_env);
    				if (tagValue != null){
    					((SshHolder)newItem).env = tagValue;
    				}
    				
    				tagValue = map.get(tag_compression);
    				if (tagValue != null){
    					((SshHolder)newItem).compression = tagValue.equals("1");
    				}
    				
    				tagValue = map.get(tag_agent);
    				if (tagValue != null){
    					((SshHolder)newItem).agent = tagValue.equals("1");
    				}
    				
    				break;
    			case TerminalSession.TYPE_TELNET:
    				newItem = new TelnetHolder(map.get(tag_host), map.get(tag_port));
    				
    				tagValue = map.get(tag_env);
    				if (tagValue != null){
    					((TelnetHolder)newItem).env = tagValue;
    				}
    				
    				break;
    			default:
    				newItem = null;
    				break;
    			}
    			
    			// An entry with an unknown mode is skipped and leaves its slot null. A number
    			// outside the set size throws, and a repeated number overwrites the earlier entry.
    			if (newItem != null){
    				newItem.name = map.get(tag_name);
    				arr[Integer.parseInt(map.get(tag_number))] = newItem;
    			}
    		}
    		
    		// Copies the holders in index order, including any null slots.
    		for (int i = 0; i < arr.length; i++){
    			restored.add(arr[i]);
    		}
    		
    	}
    	
		return restored;
    }
}
