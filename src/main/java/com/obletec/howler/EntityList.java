package com.obletec.howler;

import com.obletec.howler.db.SQLSelectQuery;

import java.util.ArrayList;

/**
 * The entities a select query finds, read through their DAO when the list is made.
 */
public class EntityList<T extends Entity> extends ArrayList<T> {

    public EntityList(EntityDAO<T> dao, SQLSelectQuery query) {
        super(dao.getEntities(query));
    }
}
