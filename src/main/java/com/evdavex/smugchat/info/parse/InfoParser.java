package com.evdavex.smugchat.info.parse;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.InfoObject;

import java.io.InputStream;

/**
 * Interface for parsers that extract InfoObjects from streams.
 *
 * @param <E> the type of object handed to the consumer
 */
public interface InfoParser<E extends InfoObject> {
    /**
     * Results reach the caller only through the consumer; parse returns nothing.
     */
    void parse(InputStream stream, InfoConsumer<E> consumer);
}
