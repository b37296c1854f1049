/*
 * Fluent builder that gathers asset-group attributes on one internal Ci, whose type is set in the
 * constructor. Each setter writes one attribute and returns the builder so calls can chain, and
 * build hands the accumulated record to the Ci constructor to produce the result.
 */
package com.torvaren.ione.v2.security.web.util;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

/**
 * 资产组构建器, build好的ci可以直接传给CiService创建
 */
public class AssetGroupBuilder {

    /**
     * One record is shared by all setter calls, so a setter called twice keeps its last value.
     */
    private Ci ci = new Ci();

    public AssetGroupBuilder() {
        ci.setType("59acb7cf-49c8-4ecd-9f29-75599df179fc");
    }

    public AssetGroupBuilder displayName(String displayName) {
        ci.setDisplayName(displayName);
        return this;
    }

    public AssetGroupBuilder domain(String domain) {
        ci.setDomain(domain);
        return this;
    }

    public AssetGroupBuilder description(String description) {
        ci.put("description", description);
        return this;
    }

    public AssetGroupBuilder groupType(String groupType) {
        ci.put("group_type", groupType);
        return this;
    }

    public AssetGroupBuilder filter(String filter){
        ci.put("filter", filter);
        return this;
    }

    public AssetGroupBuilder filterType(String filterType) {
        ci.put("filter_type", filterType);
        return this;
    }

    public AssetGroupBuilder ciType(String ciType) {
        ci.put("ci_type", ciType);
        return this;
    }

    public AssetGroupBuilder modifyUser(String user) {
        ci.setModifyUser(user);
        return this;
    }

    public Ci build() {
        // The internal record is passed to the Ci constructor rather than returned directly, and
        // the builder can still be used after build.
        return new Ci(this.ci);
    }
}
