/*
 * Finds and creates DAO objects for model classes by reflection, and passes JSON conversion to the
 * parser and writer singletons. findConstructorForClass walks up from the given class to the first
 * class that carries DBTableAnnotation. It derives the DAO class name from that class's package
 * and tableName, and caches the constructor taking a SQLiteOpenHelper in a static map keyed by
 * table name. Both getBaseDao overloads use this lookup and return null instead of throwing when
 * no DAO can be built.
 */
package com.evdavel.ndao;

import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.base.DbJsonParser;
import com.evdavel.ndao.base.DbJsonWriter;
import com.evdavel.ndao.dao.BaseDao;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Ndao {

    /**
     * Keyed by tableName, so two model classes with the same table name share one DAO constructor.
     * A failed lookup is stored as null and retried on the next call. The map is static and
     * unsynchronized.
     */
    final static Map<String, Constructor<? extends BaseDao>> BASEDAOS = new LinkedHashMap<>();

    public static Constructor<? extends BaseDao> findConstructorForClass(Class<?> cls) {
        Class<?> sourceClass = cls;
        while (true) {
            if (sourceClass.isAnnotationPresent(DBTableAnnotation.class)) {
                break;
            }
            // Reaching a class with no superclass means no class in the chain is annotated, and
            // this result is not cached.
            if (sourceClass.getSuperclass() == null) {
                return null;
            }
            sourceClass = sourceClass.getSuperclass();
        }
        Constructor<? extends BaseDao> constructor;
        DBTableAnnotation annotation = sourceClass.getAnnotation(DBTableAnnotation.class);
        if (BASEDAOS.containsKey(annotation.tableName())) {
            constructor = BASEDAOS.get(annotation.tableName());
            if (constructor != null) {
                return constructor;
            }
        }

        String name = sourceClass.getPackage().getName();
        // Uses the package of the annotated class, not of the subclass passed in: tableName user
        // on com.example.User gives com.example.user_Dao.
        String clsName = name + "." + annotation.tableName() + "_Dao";

        Class daoClass = null;
        try {
            daoClass = Class.forName(clsName);
            constructor = daoClass.getConstructor(SQLiteOpenHelper.class);
        } catch (Exception e) {
            constructor = null;
            e.printStackTrace();
        }
        BASEDAOS.put(annotation.tableName(), constructor);
        return constructor;
    }

    public static void fromDbJson(JSONObject json, Object object) {
        DbJsonParser.DEFAULT.fromJson(json, object);
    }


    public static BaseDao getBaseDao(Class cls, SQLiteOpenHelper helper){
        BaseDao dao = null;
        Constructor<? extends BaseDao> constructor = findConstructorForClass(cls);
        if(constructor != null){
            try{
                dao = constructor.newInstance(new Object[] {helper});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    public static BaseDao getBaseDao(Object object, SQLiteOpenHelper helper) {
        BaseDao dao = null;
        Constructor<? extends BaseDao> constructor = findConstructorForClass(object.getClass());
        if (constructor != null) {
            try {
                dao = constructor.newInstance(new Object[] {helper});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dao;
    }

    /**
     * 清空构造器缓存
     */
    public static void removeDaos() {
        BASEDAOS.clear();
    }

    public static JSONObject toDbJsonObject(Object object) {
        JSONObject json = new JSONObject();
        if (object != null) {
            DbJsonWriter.DEFAULT.toJson(object, json);
        }
        return json;
    }
}
