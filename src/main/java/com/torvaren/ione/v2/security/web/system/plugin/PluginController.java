/*
 * Keeps plugin descriptions in two JSON files under the working directory's plugins folder in step
 * with plugin CI records. getConfigs reads either file, and getPluginMap merges the base file with
 * the extension file into groups. updateplugin rewrites the extension file when a CI's is_enable
 * flag changes. getPluginList copies the merged enabled state back into the CIs when the extension
 * file is empty. The link between a PluginInfo and a CI is the PluginInfo id matching the CI's
 * plugin_id value.
 */
package com.torvaren.ione.v2.security.web.system.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.service.ServicesFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginController.class);
    /**
     * CI type under which plugin records are fetched and listed.
     */
    private final String PLUGIN_TYPE = "40f184dc-f49b-11e9-97fc-5737d35afd4e";
    /**
     * CI attribute compared against PluginInfo ids to pair a record with a file entry.
     */
    private final String PLUGIN_ID = "plugin_id";
    /**
     * Boolean CI attribute mirrored as the "enabled"/"disabled" state in the extension file.
     */
    private final String IS_ENABLE = "is_enable";
    private static final String SEP = File.separator;
    private static final String CONFIGS = SEP + "plugins" + SEP + "configs.json";
    private static final String CONFIGS_EXT = SEP + "plugins" + SEP + "configs_ext.json";

    /**
     * Returns plugins keyed by group in file order: empty if both files are empty or absent, the
     * base list grouped if there is no extension, and the extension list grouped if there is no
     * base.
     */
    public Map<String, List<PluginInfo>> getPluginMap() {
        Path pluginsPath = getPluginsPath();
        List<PluginInfo> configs = getConfigs(pluginsPath.resolve("configs.json"));
        List<PluginInfo> extConfigs = getConfigs(pluginsPath.resolve("configs_ext.json"));
        if (configs.isEmpty() && extConfigs.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, PluginInfo> configsMap = null;
        if (!configs.isEmpty()) {
            if (extConfigs.isEmpty()) {
                return group(configs);
            }
            // Indexes base entries by name; with duplicate names the later entry's value is kept.
            configsMap = new LinkedHashMap<>();
            for (PluginInfo info : configs) {
                configsMap.put(info.getName(), info);
            }
            for (PluginInfo ext : extConfigs) {
                // Removing the match leaves only base entries with no extension counterpart. For
                // example, base A,B with extension A gives A taken from the extension, with its
                // blanks filled from base A, and B appended afterwards.
                PluginInfo src = configsMap.remove(ext.getName());
                if (src != null) {
                    mergePluginInfo(src, ext);
                }
            }
        }
        Map<String, List<PluginInfo>> groups = group(extConfigs);
        if (configsMap != null && !configsMap.isEmpty()) {
            // Leftover base entries go after the extension entries, in existing groups or in new
            // ones at the end.
            for (PluginInfo info : configsMap.values()) {
                groups.computeIfAbsent(info.getGroup(), k -> new ArrayList<>())
                        .add(info);
            }
        }

        return groups;
    }

    public Integer updateplugin(Ci ci) {
        Preconditions.checkNotNull(ci, "{ci} can't be null !");
        Preconditions.checkNotNull(ci.getType(), "{ci.Type} can't be null !");
        Preconditions.checkNotNull(ci.getId(), "{ci.Id} can't be null !");
        ICiService service = ServicesFactory.getService(ICiService.class);
        Ci oldCi = service.getById(PLUGIN_TYPE, ci.getId());
        Set<String> names = new HashSet<>();
        // Takes the file path only when is_enable is present and differs from the stored value;
        // otherwise it falls through to a plain update at the end.
        if(checkIsEnable(ci,oldCi)) {
            // The stored plugin_id selects which file entries get their state flipped.
            names.add(oldCi.getString(PLUGIN_ID));
        Integer result = service.update(ci);
        Map<String, List<PluginInfo>> map = getPluginMap();
        List<PluginInfo> infoList = new ArrayList<>();
        for (List<PluginInfo> list : map.values()) {
            for (PluginInfo info : list) {
                if (names.contains(info.getId()) && ci.containsKey(IS_ENABLE)) {
                    info.setState(ci.getBoolean(IS_ENABLE) ? "enabled" : "disabled");
                }
                // Every entry is collected, changed or not, so the extension file is rewritten
                // with the whole merged list, flattened without groups.
                infoList.add(info);
            }
        }
        byte[] bytes = JSON.toJSONBytes(infoList, SerializerFeature.PrettyFormat);
        Path path = getPluginsPath().resolve("configs_ext.json");
        try {
            Files.write(path, bytes);
            return result;
        } catch (IOException e) {
            String msg = "修改配置文件" + path + "失败！";
            LOGGER.warn(msg, e);
            // A write failure surfaces as AppException after the CI update has already been
            // applied.
            throw new AppException(msg);
        }}
        return service.update(ci);
    }
    public List<Ci> getPluginList() {
        ICiService service = ServicesFactory.getService(ICiService.class);
        List<Ci> pluginList = service.list(PLUGIN_TYPE, new CiComplexCriteria());
        Path pluginsPath = getPluginsPath();
        List<PluginInfo> extConfigs = getConfigs(pluginsPath.resolve("configs_ext.json"));
        // With a non-empty extension file the CIs are returned as stored, without syncing or
        // saving.
        if (!extConfigs.isEmpty()) {
            return pluginList;
        }
        // Keys CIs by plugin_id; if two share an id, the later one wins.
        Map<String, Ci> pluginsById = pluginList.stream().collect(Collectors.toMap(plugin -> plugin.getString(PLUGIN_ID), plugin -> plugin, (first, second) -> second));
        Map<String, List<PluginInfo>> map = getPluginMap();
        for (List<PluginInfo> list : map.values()) {
            for (PluginInfo info : list) {
                if (pluginsById.containsKey(info.getId())) {
                    // Any state other than "enabled", including null, stores false.
                    pluginsById.get(info.getId()).put(IS_ENABLE, "enabled".equals(info.getState()));
                }
            }
        }
        // Saves every listed CI, including ones whose flag was not touched.
        service.batchUpdate(pluginList);
        return pluginList;
    }


    private Map<String, List<PluginInfo>> group(List<PluginInfo> list) {
        Map<String, List<PluginInfo>> groups = new LinkedHashMap<>();
        for (PluginInfo info : list) {
            groups.computeIfAbsent(info.getGroup(), k -> new ArrayList<>()).add(info);
        }
        return groups;
    }

    /**
     * Fills only the extension's blank or null fields from the base entry, so values present in
     * the extension always take precedence.
     */
    private void mergePluginInfo(PluginInfo src, PluginInfo ext) {
        String srcName = src.getName();
        if (Strings.isNullOrEmpty(ext.getName()) &&
                !Strings.isNullOrEmpty(srcName)) {
            ext.setName(srcName);
        }
        String srcId = src.getId();
        if (Strings.isNullOrEmpty(ext.getId()) &&
                !Strings.isNullOrEmpty(srcId)) {
            ext.setId(srcId);
        }
        String srcState = src.getState();
        if (Strings.isNullOrEmpty(ext.getState()) &&
                !Strings.isNullOrEmpty(srcState)) {
            ext.setState(srcState);
        }
        String srcGroup = src.getGroup();
        if (Strings.isNullOrEmpty(ext.getGroup()) &&
                !Strings.isNullOrEmpty(srcGroup)) {
            ext.setGroup(srcGroup);
        }
        String srcType = src.getType();
        if (Strings.isNullOrEmpty(ext.getType()) &&
                !Strings.isNullOrEmpty(srcType)) {
            ext.setType(srcType);
        }
    }

    /**
     * A missing file reads as an empty list; an unreadable or unparsable file raises
     * IllegalStateException with the path in the message.
     */
    private List<PluginInfo> getConfigs(Path path) {
        if (Files.notExists(path)) {
            return Collections.emptyList();
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            String msg = "读取配置文件" + path + "失败！";
            LOGGER.warn(msg, e);
            throw new IllegalStateException(msg);
        }
        String json = new String(bytes, StandardCharsets.UTF_8);
        try {
            return JSON.parseArray(json, PluginInfo.class);
        } catch (Exception e) {
            String msg = "配置文件" + path + "不正确！";
            LOGGER.warn(msg, e);
            throw new IllegalStateException(msg);
        }
    }

    private Path getPluginsPath() {
        String userDir = System.getProperty("user.dir");
        return Paths.get(userDir, "plugins");
    }

    private boolean checkIsEnable(Ci ci,Ci oldCi){
        // Requires the new value to be present; a stored null compared with a new true or false
        // counts as changed.
        return ci.containsKey(IS_ENABLE) && !ci.getBoolean(IS_ENABLE).equals(oldCi.getBoolean(IS_ENABLE));
    }



}
