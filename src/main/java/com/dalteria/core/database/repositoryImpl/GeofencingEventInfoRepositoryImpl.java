/*
 * Repository that passes get, insert and delete for geofencing events straight to the DAO, with no
 * caching or mapping. Instances come only from createInstance, which takes the DAO from the
 * AppDatabase for the given context.
 */
package com.dalteria.core.database.repositoryImpl;

import android.content.Context;

import com.dalteria.core.database.AppDatabase;
import com.dalteria.core.database.GeofencingEventInfoRepository;
import com.dalteria.core.database.dao.GeofencingEventInfoDao;
import com.dalteria.core.database.entities.GeofencingEventInfo;

public class GeofencingEventInfoRepositoryImpl implements GeofencingEventInfoRepository {
    private final GeofencingEventInfoDao geofencingEventInfoDao;

    /**
     * Each call builds a new wrapper; the private constructor makes this the only way to get one.
     */
    public static GeofencingEventInfoRepository createInstance(Context context) {
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        return new GeofencingEventInfoRepositoryImpl(appDatabase.geofencingEventInfoDao());
    }

    private GeofencingEventInfoRepositoryImpl(GeofencingEventInfoDao geofencingEventInfoDao) {
        this.geofencingEventInfoDao = geofencingEventInfoDao;
    }

    /**
     * Returns null when no row has this id, as the DAO does.
     */
    @Override
    public GeofencingEventInfo getById(String id) {
        return geofencingEventInfoDao.getById(id);
    }

    @Override
    public void insert(GeofencingEventInfo geofencingEventInfo) {
        geofencingEventInfoDao.insert(geofencingEventInfo);
    }

    @Override
    public void delete(GeofencingEventInfo geofencingEventInfo) {
        geofencingEventInfoDao.delete(geofencingEventInfo);
    }
}
