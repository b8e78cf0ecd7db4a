/*
 * Decides whether a photo counts as misc by matching its folder against rules parsed from a JSON
 * policy string. buildPolicy groups the parsed rules into one RuleSet per priority and sorts them
 * highest priority first. isMiscPhoto walks those sets and returns the first definite answer;
 * within a set, the exact-folder map is checked before the subfolder list. Each rule returns one
 * of three results, and RESULT_NOT_DEFINED lets the search go on. A single Condition per call
 * carries the photo's attributes and computes the aspect ratio and EXIF lazily, so every rule that
 * is checked shares them.
 */
package com.yy.yyalbum.misc;

import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yy.yyalbum.photo.PhotoExif;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {

    /**
     * buildPolicy rejects any policy whose format_ver is above this value; a missing format_ver
     * reads as 0 and is accepted.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * Rule results: NOT_DEFINED means the rule has no opinion, so isMiscPhoto keeps checking
     * further rules.
     */
    static final int RESULT_NOT_DEFINED = 0;
    static final int RESULT_IS_MISC = 1;
    static final int RESULT_IS_NOT_MISC = 2;
    /**
     * Token in dir strings that buildPolicy replaces with the absolute external storage path, or
     * with an empty string when there is no such directory.
     */
    static final String EXT_STORAGE = "%EXT_ST%";

    int version;
    boolean enabled;

    /**
     * Sorted by descending priority once built; while it is null, isMiscPhoto returns false.
     */
    List<RuleSet> ruleSetList;  

    /**
     * Keeps everything up to and including the last slash, so "/a/b/c.jpg" gives "/a/b/"; a path
     * with no slash gives "", which isMiscPhoto treats as no match. As a result, an exact-folder
     * rule matches only if its dir is written with the trailing slash.
     */
    public static String getFolderPath(String path) {
        int idx = path.lastIndexOf('/');
        return path.substring(0, idx >= 0 ? idx+1 : 0);
    }

    ////////////////////////////////////////////////////
    // methods used to parse Json object
    private static boolean getBoolean(JSONObject json, String name, boolean def) throws JSONException {
        // Each helper returns the default when the key is absent, but a present key of the wrong
        // type still throws JSONException, which makes buildPolicy return null.
        return json.has(name) ? json.getBoolean(name) : def;
    }

    private static int getInt(JSONObject json, String name, int def) throws JSONException {
        return (json.has(name) ? json.getInt(name) : def);
    }

    private static double getDouble(JSONObject json, String name, double def) throws JSONException {
        return (json.has(name) ? json.getDouble(name) : def);
    }

    private static String getString(JSONObject json, String name, String def) throws JSONException {
        return json.has(name)? json.getString(name) : def;
    }

    private static JSONArray getJsonArray(JSONObject json, String name) throws JSONException {
        return json.has(name)? json.getJSONArray(name) : null;
    }
    ////////////////////////////////////////////////////

    // Get an exist rule set or create one with the specified priority
    private static RuleSet getOrCreateRuleSet(SparseArray<RuleSet> ruleArray, int priority) {
        // Rules sharing a priority land in the same RuleSet because the SparseArray is keyed by
        // priority.
        RuleSet ruleSet = ruleArray.get(priority);
        if (ruleSet == null) {
            ruleSet = new RuleSet();
            ruleSet.priority = priority;
            ruleArray.put(priority, ruleSet);
        }
        return ruleSet;
    }

    /**
     * Returns null for empty input, a format that is too new, or any JSONException, including a
     * missing "rules", "mode", "version" or "enabled".
     */
    static Policy buildPolicy(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        Policy policy = new Policy();
        try {
            SparseArray<RuleSet> ruleArray = new SparseArray<RuleSet>();
            File extPath = Environment.getExternalStorageDirectory();
            String extStoragePath = (extPath == null) ? "" : extPath.getAbsolutePath();

            JSONObject json = new JSONObject(jsonStr);
            int formatVer = getInt(json, "format_ver", 0);
            if (formatVer > FORMAT_VERSION) {
                return null;
            }

            JSONArray jsonArray = json.getJSONArray("rules");
            int len = jsonArray.length();
            for (int i = 0; i < len; ++i) {
                Object elem = jsonArray.get(i);
                // Entries in "rules" that are not objects are skipped without failing the whole
                // policy.
                if ( !(elem instanceof JSONObject) ) {
                    continue;
                }

                JSONObject jsonRule = (JSONObject)elem;
                // "mode" is required; an unknown mode makes buildRule return null, and the entry
                // is then skipped.
                int mode = jsonRule.getInt("mode");

                // Mode 4 lists several exact folders under "dirs", and each becomes its own
                // AbsoluteMiscRule. include_sub is not read here, so these rules never match
                // subfolders.
                if (mode == 4) {
                    // AbsoluteMiscRule with multiple folder
                    JSONArray jsonDirs = getJsonArray(jsonRule, "dirs");
                    if (jsonDirs == null) {
                        continue;
                    }

                    // All the dirs below have the same priority
                    int priority = getInt(jsonRule, "priority", 0);

                    int dirsCount = jsonDirs.length();
                    for (int k = 0; k < dirsCount; ++k) {
                        Object dirElem = jsonDirs.get(k);
                        // Non-string entries in "dirs" are skipped.
                        if (dirElem instanceof String == false) {
                            continue;
                        }

                        AbsoluteMiscRule rule = new AbsoluteMiscRule();
                        rule.path = ((String)dirElem).replace(EXT_STORAGE, extStoragePath);

                        RuleSet ruleSet = getOrCreateRuleSet(ruleArray, priority);
                        // A repeated path at the same priority replaces the earlier rule in the
                        // map.
                        ruleSet.absDirRuleMap.put(rule.path, rule);
                    }
                } else {
                    // All modes other than 4 need a non-empty "dir".
                    String path = getString(jsonRule, "dir", null);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    int priority = getInt(jsonRule, "priority", 0);
                    boolean bIncludeSub = getBoolean(jsonRule, "include_sub", false);
                    Rule rule = buildRule(mode, jsonRule);

                    if (rule == null) {
                        // invalid rule, ignore it
                        continue;
                    }

                    // rule.path is non-null here because buildRule copies the same "dir" value
                    // that was just checked to be non-empty.
                    rule.path = rule.path.replace(EXT_STORAGE, extStoragePath);

                    RuleSet ruleSet = getOrCreateRuleSet(ruleArray, priority);
                    // include_sub chooses prefix matching over subfolders instead of an exact
                    // lookup of the folder key.
                    if (bIncludeSub) {
                        ruleSet.subDirRule.add(rule);
                    } else {
                        ruleSet.absDirRuleMap.put(rule.path, rule);
                    }                  
                }    
            }

            // convert to List<RuleSet>
            policy.ruleSetList = new ArrayList<RuleSet>();
            // SparseArray iterates its keys in ascending order; the sort below then puts them in
            // descending order, e.g. priorities 0, 5, -2 become 5, 0, -2.
            int count = ruleArray.size();
            for (int i = 0; i < count; ++i) {
                RuleSet  rule = ruleArray.get(ruleArray.keyAt(i));
                if (rule != null) {
                    policy.ruleSetList.add(rule);
                } 
            }
            Collections.sort(policy.ruleSetList, new RuleSetComparator());

            // These are read only after every rule has parsed, so if either key is missing the
            // whole policy is dropped.
            policy.version = json.getInt("version");
            policy.enabled = json.getBoolean("enabled");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        return policy;
    }

    /**
     * Modes 0 and 2 need only "dir"; modes 1, 3 and 11 also require a nested "rule" object whose
     * thresholds fill a CheckRule; any other mode gives null.
     */
    private static Rule buildRule(int mode, JSONObject jsonRule) throws JSONException {
        Rule rule = null;

        if (mode == 0) {
            // AbsoluteMiscRule
            rule = new AbsoluteMiscRule();

        } else if (mode == 1) {
            // CheckMiscOneHitRule
            CheckMiscOneHitRule checkRule = new CheckMiscOneHitRule();
            checkRule.initValues(jsonRule.getJSONObject("rule"));
            rule = checkRule;

        } else if (mode == 2) {
            // AbsoluteNotMiscRule
            rule = new AbsoluteNotMiscRule();

        } else if (mode == 3) {
            // CheckNotMiscOneHitRule
            CheckNotMiscOneHitRule checkRule = new CheckNotMiscOneHitRule();
            checkRule.initValues(jsonRule.getJSONObject("rule"));
            rule = checkRule;

        } else if (mode == 11) {
            // CheckMiscAllHitRule
            CheckMiscAllHitRule checkRule = new CheckMiscAllHitRule();
            checkRule.initValues(jsonRule.getJSONObject("rule"));
            rule = checkRule;
        }  

        if (rule != null) {
            // The raw dir string is stored here; the caller substitutes the external storage token
            // afterwards.
            rule.path = getString(jsonRule, "dir", null);
        }          

        return rule;
    }

    /**
     * Returns false when the policy is disabled, unbuilt, or the path has no folder. Otherwise the
     * first definite result wins, scanning sets in priority order; within a set the exact rule
     * comes before the sub rules, which are tried in insertion order. If no rule decides, the
     * photo is not misc.
     */
    public boolean isMiscPhoto(String path, int width, int height, int size,
            String mimeType, PhotoExif exif) {
        if (ruleSetList == null || enabled == false) {
            return false;
        }

        String folderPath = getFolderPath(path);
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }

        // Sharing one Condition across every rule checked means the ratio and the EXIF decode are
        // each done at most once per photo.
        Condition condition = new Condition(path, width, height, size, mimeType, exif);

        for (int i=0; i<ruleSetList.size(); ++i) {
            RuleSet ruleSet = ruleSetList.get(i);
            if (ruleSet == null) {
                continue;
            }

            // Check the absolute mode rules, ie. only apply to the specified folder itself
            if (ruleSet.absDirRuleMap != null) {
                Rule rule = ruleSet.absDirRuleMap.get(folderPath);
                if (rule != null) {
                    int result = rule.checkCondition(condition);
                    if (result == RESULT_IS_MISC) {
                        return true;
                    } else if (result == RESULT_IS_NOT_MISC) {
                        return false;
                    }
                }
            }

            // Check the sub mode rules, ie. the specified folder AND its sub folders
            if (ruleSet.subDirRule != null) {
                for (Rule rule : ruleSet.subDirRule) {
                    // This is a plain string prefix test: a rule path "/a/b" also matches
                    // "/a/bc/", while "/a/b/" matches only b and its subfolders.
                    if (folderPath.startsWith(rule.path)) {
                        int result = rule.checkCondition(condition);
                        if (result == RESULT_IS_MISC) {
                            return true;
                        } else if (result == RESULT_IS_NOT_MISC) {
                            return false;
                        }            
                    }
                }                
            }            
        }

        return false;
    }

    class Condition {
        String path;
        int width;
        int height;
        int size;
        String mimeType;
        PhotoExif exif;
        /**
         * A value of 0 means the ratio has not been computed yet.
         */
        float whRatio = 0.0f;
        boolean exifLoaded;

        public Condition(String path, int width, int height, int size,
                String mimeType, PhotoExif exif) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.size = size;
            this.mimeType = mimeType;   
            this.exif = exif;
            // A caller-supplied exif counts as loaded, so getExif returns it as is, without
            // decoding again or checking hasExif.
            this.exifLoaded = (exif != null);
        }

        public float getWHRatio() {
            // A zero height gives ratio 0, which fails any positive minimum and is below any
            // positive maximum.
            if (height == 0) {
                return 0;
            }

            if (whRatio <= 0.0f) {
                // For example, 400x300 gives about 1.333; a zero width gives 0, which is
                // recomputed on each call but stays 0.
                whRatio = (float)width / height;
            }
            return whRatio;
        }  

        // This method ensures that we only try to load the exif data when needed
        public PhotoExif getExif() {
            // The file is decoded only for JPEG mime types; any other type ends with null. A
            // decode with no EXIF data is also stored as null. The flag is set either way so later
            // calls skip decoding.
            if (exifLoaded == false) {
                if (mimeType != null && 
                        ("image/jpeg".equalsIgnoreCase(mimeType) || 
                                "image/jpg".equalsIgnoreCase(mimeType)) ) {
                    exif = PhotoExif.decode(path);
                }
                exif = ((exif != null && exif.hasExif()) ? exif : null);

                exifLoaded = true;
            }
            
            return exif;
        }
    }

    /**
     * Holds every rule of one priority level, split by how each matches the folder.
     */
    static class RuleSet {
        Map<String, Rule> absDirRuleMap = new HashMap<String, Rule>();
        List<Rule> subDirRule = new ArrayList<Rule>();    // rules for folder include its subfolder
        int priority;      
    }

    static abstract class Rule {
        public String path;
        // return RESULT_XXXX
        public abstract int checkCondition(Condition condition);
    }

    static class RuleSetComparator implements Comparator<RuleSet> {
        @Override
        public int compare(RuleSet lhs, RuleSet rhs) {
            // Higher priority sorts first; equal priorities compare as 0.
            return (lhs.priority > rhs.priority) ? -1 :
                (lhs.priority < rhs.priority) ? 1 : 0 ;
        }
    }

    static class AbsoluteMiscRule extends Rule {
        public int checkCondition(Condition condition) {
            return RESULT_IS_MISC;
        }
    }

    static class AbsoluteNotMiscRule extends Rule {
        public int checkCondition(Condition condition) {
            return RESULT_IS_NOT_MISC;
        }
    }

    /**
     * For each threshold, a value of 0 or below disables that check; only check_exif is a flag.
     */
    static abstract class CheckRule extends Rule {
        int minWidth;
        int minHeigth;
        int minSize;
        int maxSize;
        float minWHRatio;
        float maxWHRatio;
        boolean checkExif;

        public CheckRule() {
            minWidth = 0;
            minHeigth = 0;
            minSize = 0;
            maxSize = 0;
            // -1 leaves the ratio bounds unused, since the checks require a value above 0.
            minWHRatio = -1;
            maxWHRatio = -1;
            checkExif = false;
        }

        /**
         * A key missing from the JSON resets that field to its default rather than keeping the
         * current value.
         */
        public void initValues(JSONObject jsonRule) throws JSONException {
            checkExif = getBoolean(jsonRule, "check_exif", false);
            minWidth = getInt(jsonRule, "min_width", 0);
            minHeigth = getInt(jsonRule, "min_height", 0);
            minSize = getInt(jsonRule, "min_size", 0);
            maxSize = getInt(jsonRule, "max_size", 0);
            minWHRatio = (float)getDouble(jsonRule, "min_wh_ratio", -1);
            maxWHRatio = (float)getDouble(jsonRule, "max_wh_ratio", -1);
        }
    }

    static class CheckMiscOneHitRule extends CheckRule {
        @Override
        public int checkCondition(Condition condition) {
            boolean bMatch = true;

            // check the lines below one by one, don't change the processing order, 
            //  ie check exif -> width -> height -> size -> ratio
            if (checkExif && condition.getExif() == null) {
                bMatch = false;
            } else if (minWidth > 0 && condition.width < minWidth) {
                bMatch = false;
            } else if (minHeigth > 0 && condition.height < minHeigth) {
                bMatch = false;
            } else if (minSize > 0 && condition.size < minSize) {
                bMatch = false;
            } else if (maxSize > 0 && condition.size > maxSize) {
                bMatch = false;
            } else {
                float whRatio = condition.getWHRatio();
                if (minWHRatio > 0 && whRatio < minWHRatio) {
                    bMatch = false;
                } else if (maxWHRatio > 0 && whRatio >= maxWHRatio) {
                    bMatch = false;
                }
            }

            // the photo is misc as soon as any one of the requirements fails
            return bMatch ? RESULT_NOT_DEFINED : RESULT_IS_MISC;
        }
    }

    static class CheckNotMiscOneHitRule extends CheckRule {
        @Override
        public int checkCondition(Condition condition) {
            //check the lines below one by one, don't change the processing order,
            // ie check exif -> width -> height -> size -> ratio
            // the photo is not misc as soon as any one of the conditions hits
            boolean bMatch = false;
            if (checkExif && condition.getExif() != null) {
                bMatch = true;
            } else if (minWidth > 0 && condition.width >= minWidth) {
                bMatch = true;
            } else if (minHeigth > 0 && condition.height >= minHeigth) {
                bMatch = true;
            } else if (minSize > 0 && condition.size > minSize) {
                bMatch = true;
            } else if (maxSize > 0 && condition.size < maxSize) {
                bMatch = true;
            } else {
                float whRatio = condition.getWHRatio();
                if (minWHRatio > 0 && whRatio >= minWHRatio) {
                    bMatch = true;
                } else if (maxWHRatio > 0 && whRatio < maxWHRatio) {
                    bMatch = true;
                }            
            }

            return bMatch ? RESULT_IS_NOT_MISC : RESULT_NOT_DEFINED;
        }
    }

    static class CheckMiscAllHitRule extends CheckRule {
        @Override
        public int checkCondition(Condition condition) {
            //check the lines below one by one, don't change the processing order,
            // ie check exif -> width -> height -> size -> ratio
            boolean bMatch = true;

            // max_size is not part of this test, so a rule that sets only max_size is treated as
            // having no configuration and returns NOT_DEFINED.
            if (minWidth <= 0 && minHeigth <= 0 && minWHRatio <= 0 &&
                    maxWHRatio <= 0 && minSize <= 0 && checkExif == false) {
                bMatch = false;   // ignore rule with no valid configuration
            } else if (checkExif && condition.getExif() != null) {
                bMatch = false;
            } else if (minWidth > 0 && condition.width >= minWidth) {
                bMatch = false;
            } else if (minHeigth > 0 && condition.height >= minHeigth) {
                bMatch = false;
            } else if (minSize > 0 && condition.size >= minSize) {
                bMatch = false;
            } else if (maxSize > 0 && condition.size <= maxSize) {
                bMatch = false;
            } else {
                float whRatio = condition.getWHRatio();           
                if (minWHRatio > 0 && whRatio >= minWHRatio) {
                    bMatch = false;
                } else if (maxWHRatio > 0 && whRatio < maxWHRatio) {
                    bMatch = false;
                }
            }

            return bMatch ? RESULT_IS_MISC : RESULT_NOT_DEFINED;
        }
    }

    static class CheckNotMiscAllHitRule extends CheckRule {
        /**
         * The photo is not misc only when it meets every enabled requirement, using the same
         * bounds as CheckMiscOneHitRule; if any requirement fails, the result is undefined.
         */
        public int checkCondition(Condition condition) {
            //check the lines below one by one, don't change the processing order,
            // ie check exif -> width -> height -> size -> ratio

            boolean bMatch = true;
            if (minWidth <= 0 && minHeigth <= 0 && minWHRatio <= 0 &&
                    maxWHRatio <= 0 && minSize <= 0 && checkExif == false) {
                bMatch = false;    // ignore rule with no valid configuration
            } else if (checkExif && condition.getExif() == null) {
                bMatch = false;
            }  else if (minWidth > 0 && condition.width < minWidth) {
                bMatch = false;
            } else if (minHeigth > 0 && condition.height < minHeigth) {
                bMatch = false;
            } else if (minSize > 0 && condition.size < minSize) {
                bMatch = false;
            } else if (maxSize > 0 && condition.size > maxSize) {
                bMatch = false;
            } else { 
                float whRatio = condition.getWHRatio();
                if (minWHRatio > 0 && whRatio < minWHRatio) {
                    bMatch = false;
                } else if (maxWHRatio > 0 && whRatio >= maxWHRatio) {
                    bMatch = false;
                } 
            }

            return bMatch ? RESULT_IS_NOT_MISC : RESULT_NOT_DEFINED;
        }
    }
}
