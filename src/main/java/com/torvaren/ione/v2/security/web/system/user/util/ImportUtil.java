/*
 * Imports the sheets of an ImpBook as CIs and returns per-sheet and total success and failure
 * counts. For each sheet it loads attributes, checks that the header has the required columns, and
 * checks the engineer licence quota. Rows are then converted through CiUtils.getCi in batches of
 * 200. Rows whose finger matches an existing record are given that record's id. Passwords are
 * encrypted before each batch is sent to IImportService, and rows rejected by the service get its
 * error type as a comment. When it returns, each sheet that is still in the book holds only its
 * failed rows. Sheets whose rows all succeeded are removed. Passwords round-trip through
 * PASSWORD_MASK: convertPasswords masks them, and encryptPasswords drops a masked value instead of
 * encrypting it.
 */
package com.torvaren.ione.v2.security.web.system.user.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IImportService;
import com.torvaren.ione.v2.cmdb.api.pojo.BatchDetail;
import com.torvaren.ione.v2.cmdb.api.pojo.BatchResult;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiAttr;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.api.IEngineerLimitService;
import com.torvaren.ione.v2.security.web.permission.credentials.PasswordHelper;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.excel.Excels;
import com.torvaren.ione.v2.web.excel.ImpBook;
import com.torvaren.ione.v2.web.excel.ImpResult;
import com.torvaren.ione.v2.web.excel.ImpRow;
import com.torvaren.ione.v2.web.excel.ImpSheet;
import com.torvaren.ione.v2.web.excel.ImpUtil;
import com.torvaren.ione.v2.web.util.CiAttrUtil;
import com.torvaren.itone.core.jsonrpc.engine.AppException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * cmdb 操作excel 生成ci
 *
 */
public class ImportUtil {

    /**
     * Placeholder written by convertPasswords; when an imported password equals it,
     * encryptPasswords removes the password key so no password is sent.
     */
    private static final String PASSWORD_MASK = "******";

    /**
     * 将一个Sheet转换成相应的Ci列表，其中保存到MPDB非原子操作（即保存失败的行不会实际保存，但不影响其它行保存）。
     *
     * 执行后：无错误行将被清除；有错误行被保存；对于末被解析的行欲起随之被删除。
     *
     * @param book 欲转化的Sheet
     * @return 转换时每一条相应的错误信息。
     */
    public static ImpResult dealCisFromData(ImpBook book) {
        int totalSuccess = 0;
        int totalFailure = 0;
        ImpResult result = new ImpResult();
        List<ImpSheet> sheets = book.sheets;
        IImportService importService = Mappers.getService(IImportService.class);
        for (int i = 0, l = sheets.size(); i < l; i++) {
            ImpSheet sheet = sheets.get(i);
            initAttrs(sheet);
            String sheetName = sheet.name;
            List<String> head = sheet.head;
            List<ImpRow> rows = sheet.rows;
            String ciType = sheet.type;

            int success = 0;
            // Starts as the row count and has successes subtracted at the end, so rows rejected by
            // getCi or the service count as failures; for example 500 rows with 480 successes
            // gives 20.
            int failure = rows.size();

            // 必填判断
            if (!CiUtils.checkNecessary(sheet)) {
                totalFailure += failure;
                result.addDetail(sheetName, success, failure);
                continue;
            }

            // Get attributes of ciType and build map.
            List<CiAttr> attrs = CiAttr.listOf(sheet.getAttrs());
            // uniqueIndex throws IllegalArgumentException if two attributes share a name.
            Map<String, CiAttr> attrMap = Maps.uniqueIndex(attrs, CiAttr::getName);

            List<ImpRow> errs = Lists.newArrayList();

            // 检查工程师限额是否足够
            checkEngineer(head, rows);

            // Sends at most 200 rows per call; 450 rows become batches of 200, 200 and 50.
            List<List<ImpRow>> lists = Lists.partition(rows, 200);

            for (List<ImpRow> batch : lists) {
                // src is kept parallel to cis so that result detail j can be mapped back to the
                // row that produced Ci j.
                List<ImpRow> src = Lists.newArrayList();
                List<Ci> cis = Lists.newArrayList();
                for (ImpRow row : batch) {
                    Ci ci = CiUtils.getCi(ciType, head, row, book.fromThis, attrMap);
                    if (ci == null) {
                        errs.add(row);
                        continue;
                    }
                    cis.add(ci);
                    src.add(row);
                }

                if (cis.isEmpty()) {
                    continue;
                }
                // --------重复检测-------
                // 无指纹则不作检测
                List<String> fingers = cis.stream().filter(ci -> ci.getFinger() != null)
                        .map(Ci::getFinger)
                        .collect(Collectors.toList());

                if (!fingers.isEmpty()) {
                    ICiService ciService = Mappers.getService(ICiService.class);
                    Map<String, Ci> ciMap = ciService.getBaseCiByFingers(fingers);
                    for (Ci ci : cis) {
                        Ci old;
                        // A matching stored record supplies its id, and the status is set to "A".
                        if ((old = ciMap.get(ci.getFinger())) != null) {
                            ci.setId(old.getId());
                            ci.setStatus("A");
                        }
                    }
                }
                // -----------------------
                encryptPasswords(cis);
                BatchResult ret = importService.imports(cis);
                // --------解析结果-------
                List<BatchDetail> details = ret.getDetails();
                // Assumes the service returns one detail per Ci, in the same order as cis.
                for (int j = 0, m = details.size(); j < m; j++) {
                    BatchDetail detail = details.get(j);
                    if (detail.getResult()) {
                        ++success;
                    } else {
                        ImpRow row = src.get(j);
                        Excels.addComment(row, detail.getErrType());
                        errs.add(row);
                    }
                }
                // --------End--------
            }

            failure -= success;
            totalSuccess += success;
            totalFailure += failure;
            result.addDetail(sheetName, success, failure);
            // 此表已无错误数据 不需要再次返回
            if (errs.isEmpty()) {
                sheets.set(i, null);
            } else {
                // The sheet keeps only failed rows, with their comments, for return to the user.
                sheet.rows = errs;
            }
        }
        sheets.removeIf(Objects::isNull);
        result.setResult(totalSuccess, totalFailure);
        return result;
    }

    public static void convertPasswords(List<Ci> users) {
        for (Ci user : users) {
            // Only a non-null password value is replaced; users without one are left unchanged.
            user.computeIfPresent("password", (key, oldVal) -> PASSWORD_MASK);
        }
    }

    private static void encryptPasswords(List<Ci> users) {
        PasswordHelper helper = new PasswordHelper();
        for (Ci user : users) {
            String password = user.getString("password");
            // Null, empty or masked passwords are removed from the Ci rather than encrypted.
            if (Strings.isNullOrEmpty(password) || PASSWORD_MASK.equals(password)) {
                user.remove("password");
                continue;
            }
            user.put("password", helper.encryptPassword(password));
        }
    }

    private static List<Ci> initAttrs(ImpSheet sheet) {
        // Attributes are loaded for the columns in the header, then addSpecial makes display_name
        // mandatory before they are stored on the sheet.
        List<Ci> attrs = CiAttrUtil.getAttributes(sheet.type, sheet.head, false);
        CiUtils.addSpecial(attrs);
        sheet.setAttrs(attrs);
        return attrs;
    }

    private static void checkEngineer(List<String> head, List<ImpRow> rows) {
        int getEngineerCount = getEngineerCount(head, rows);
        // The quota service is asked only when the net number of new engineers is positive.
        if (getEngineerCount > 0) {
            IEngineerLimitService service = Mappers.getService(IEngineerLimitService.class);
            if (!service.apply(getEngineerCount)) {
                throw new AppException("操作失败，工程师总数已达到许可上限。");
            }
        }
    }

    /**
     * Counts how many more engineers the import would create: rows without an id and with
     * user_type "1" count as new, rows with an id and user_type "1" count as updates, and update
     * ids that are already engineers are then subtracted.
     */
    private static int getEngineerCount(List<String> head, List<ImpRow> rows) {
        int createCount = 0;
        int updateCount = 0;
        List<String> updateIds = new ArrayList<>();
        Integer idIndex = null;
        Integer userTypeIndex = null;
        // If a column name appears twice, the later index wins.
        for (int i = 0, l = head.size(); i < l; i++) {
            String name = head.get(i);
            if ("id".equals(name)) {
                idIndex = i;
            }
            if ("user_type".equals(name)) {
                userTypeIndex = i;
            }
        }
        for (ImpRow row : rows) {
            List<Object> _row = row.row;
            boolean isUpdate = false;
            boolean isEngineer = false;
            String id = null;
            if (idIndex != null) {
                // A non-String id cell throws ClassCastException.
                id = (String) _row.get(idIndex);
            }
            if (!Strings.isNullOrEmpty(id)) {
                updateIds.add(id);
                isUpdate = true;
            }
            if (userTypeIndex != null) {
                Object userType = _row.get(userTypeIndex);
                // A user_type that cutValue cannot parse skips the row's counting, but its id is
                // already in updateIds.
                try {
                    isEngineer = "1".equals(ImpUtil.cutValue(userType));
                } catch (Throwable t) {
                    continue;
                }
            }
            if (isUpdate && isEngineer) {
                updateCount++;
            }
            if (!isUpdate && isEngineer) {
                createCount++;
            }
        }
        if (!updateIds.isEmpty()) {
            ICiService ciService = Mappers.getService(ICiService.class);

            CiComplexCriteria criteria = new CiComplexCriteria();
            criteria.andEq("user_type", "1")
                    .andIn("id", updateIds);
            // Worked example: 3 new engineer rows plus 2 updated rows set to engineer, 1 of which
            // is already an engineer, gives 3 + (2 - 1) = 4; the subtraction covers every listed
            // id, so the total can fall to zero or below.
            int oldEngineers = ciService.count("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria).intValue();
            updateCount -= oldEngineers;
        }
        return createCount + updateCount;
    }
}
