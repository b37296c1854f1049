/*
 * Answers, for each permission key the caller sends, whether the current user holds it. In develop
 * mode every key is answered true. Keys of the form x_y also record each listed REST id against
 * operator id y through OperatorRestRelMapper. Otherwise each key is checked as a Shiro wildcard
 * permission of the current subject, and the lists of REST ids are ignored.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.collect.Lists;
import com.torvaren.ione.v2.security.db.mapper.OperatorRestRelMapper;
import com.torvaren.ione.v2.security.db.pojo.OperatorRestRel;
import com.torvaren.itone.App;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionRestController.class);

    /**
     * Read once when the class loads; a missing property parses as false.
     */
    private static Boolean isDevelop = Boolean.parseBoolean(System.getProperty("developMode"));

    public Map<String, Boolean> checkFunctionRest(HashMap<String, List<String>> mapFunctionRests) {

        Map<String, Boolean> mapPermission=new HashMap<>();
        Subject subject= SecurityUtils.getSubject();
        if(isDevelop){
            OperatorRestRelMapper mapper = App.db.getMapper(OperatorRestRelMapper.class);

            for (Map.Entry<String, List<String>> entry : mapFunctionRests.entrySet()) {
                mapPermission.put(entry.getKey(),true);
                // Only keys that split into exactly two parts on "_" are recorded. For example,
                // "menu_42" gives operator id "42", while "a_b_c" is skipped but still answered
                // true.
                String[] keys = entry.getKey().split("_");
                if (keys.length != 2) {
                    continue;
                }
                for (String strRest : entry.getValue()) {
                    OperatorRestRel operatorRestRel = new OperatorRestRel();
                    operatorRestRel.setOperatorId(keys[1]);
                    operatorRestRel.setRestId(strRest);
                    LOGGER.debug("checkFunctionRest setOperatorId:{}, setRestId:{}", keys[1], strRest);
                    mapper.saveSelective(operatorRestRel);
                }
            }
        }else{
            for (Map.Entry<String, List<String>> entry : mapFunctionRests.entrySet()) {
                // 判断当前用户是否拥有这些权限，
                List<Permission> permissions= Lists.newArrayList();
                // Each key is checked on its own, so isPermittedAll on this one-element list
                // amounts to checking that single wildcard permission.
                permissions.add(new WildcardPermission(entry.getKey()));
                if (subject.isPermittedAll(permissions)) {
                    mapPermission.put(entry.getKey(),true);
                    continue;
                }
                mapPermission.put(entry.getKey(),false);

            }
        }

        return mapPermission;
    }


}
