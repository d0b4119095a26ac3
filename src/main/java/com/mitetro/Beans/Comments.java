package com.mitetro.Beans;

/**
 * One comment of a user or garage: the same record as CommentsResponse._dataEntity, which holds
 * the fields and accessors. That class is a non-static inner class, so the no-arg constructor
 * gives it an enclosing CommentsResponse.
 */
public class Comments extends CommentsResponse._dataEntity {

    public Comments() {
        new CommentsResponse().super();
    }
}
