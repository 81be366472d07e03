package com.evlarix.kdsmart.db.entities;

/**
 * The kind of source-database (KDDart) entity a TrialAttribute refers to. JsonUtil writes and
 * reads it by constant name.
 */
public enum SourceEntityReference {
}
