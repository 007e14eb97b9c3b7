/*
 * Imports an integration scheme package that ships on the classpath under isc/.
 * decompressionFileAndImport opens the zip and takes each entry's name, up to ".json", as an
 * entity number. It parses that entry as a JSON array and passes each record to importRecord.
 * importRecord looks up an object of that entity by the record's number, creates one when none is
 * found, copies every key of the record onto it and saves it, so each record is saved on its own.
 */
package kd.scm.pbd.business;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 集成方案导入：解压随应用发布的方案包（isc/文件名），包内每个"实体标识.json"是该实体的记录数组，按编码新增或更新
 */
public class IscSchemaImUtils {

    public void decompressionFileAndImport(String fileName) throws IOException {
        // The resource is read through the class loader, so fileName is relative to the isc folder
        // of the classpath; a missing resource yields null, which the check below turns into a
        // business error.
        InputStream in = IscSchemaImUtils.class.getClassLoader().getResourceAsStream("isc/" + fileName);
        if (in == null) {
            throw new KDBizException(ResManager.loadKDString("集成方案包不存在：{0}", "IscSchemaImUtils_0", "scm-pbd-formplugin", fileName));
        }
        try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // The entity number is the entry name before its last ".json", including any
                // folder part; a name without ".json" makes lastIndexOf return -1 and substring
                // throw.
                String entity = entry.getName().substring(0, entry.getName().lastIndexOf(".json"));
                // The parser reads from the zip stream, which ends at the current entry, so the
                // next getNextEntry call moves on to the following file.
                JSONArray records = JSON.parseObject(zip, StandardCharsets.UTF_8, JSONArray.class);
                for (Object record : records) {
                    importRecord(entity, (JSONObject) record);
                }
            }
        }
    }

    private void importRecord(String entity, JSONObject record) {
        QFilter filter = new QFilter("number", "=", record.getString("number"));
        // Only id is loaded for an existing object, and the record's keys are then set on it, so
        // every key in the record must be a field key of that entity.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{filter});
        if (dataEntity == null) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (String key : record.keySet()) {
            dataEntity.set(key, record.get(key));
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }
}
