/*
 * Stand-in for the CMDB's relation builders. A null argument stays null (a wildcard when the
 * relation is used as an example); builds over two lists make every source x destination pair.
 */
package com.torvaren.ione.v2.cmdb.api.util;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Relations {
    private Relations() {
    }

    public static Relation build(String type, String source, String destination) {
        return new Relation(type, source, destination);
    }

    public static List<Relation> builds(String type, String source, List<String> destinations, String modifyUser) {
        return builds(null, type, Collections.singletonList(source), destinations, modifyUser);
    }

    public static List<Relation> builds(String type, List<String> sources, String destination, String modifyUser) {
        return builds(null, type, sources, Collections.singletonList(destination), modifyUser);
    }

    public static List<Relation> builds(String type, List<String> sources, List<String> destinations, String modifyUser) {
        return builds(null, type, sources, destinations, modifyUser);
    }

    public static List<Relation> builds(Ci common, String type, String source, List<String> destinations) {
        return builds(common, type, Collections.singletonList(source), destinations, null);
    }

    public static List<Relation> builds(Ci common, String type, List<String> sources, String destination) {
        return builds(common, type, sources, Collections.singletonList(destination), null);
    }

    private static List<Relation> builds(Ci common, String type, List<String> sources, List<String> destinations,
                                         String modifyUser) {
        List<Relation> relations = new ArrayList<>(sources.size() * destinations.size());
        for (String source : sources) {
            for (String destination : destinations) {
                Relation relation = new Relation();
                if (common != null) {
                    relation.putAll(common);
                    relation.remove("id");
                }
                relation.setType(type);
                relation.setSource(source);
                relation.setDestination(destination);
                if (modifyUser != null) {
                    relation.setModifyUser(modifyUser);
                }
                relations.add(relation);
            }
        }
        return relations;
    }
}
