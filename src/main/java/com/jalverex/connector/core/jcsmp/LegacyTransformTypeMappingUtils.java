package com.jalverex.connector.core.jcsmp;

import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.SDTException;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.List;
import java.util.Map;

/**
 * Maps JMS payloads to the Solace types that the legacy flow sends on.
 */
public final class LegacyTransformTypeMappingUtils {

    private LegacyTransformTypeMappingUtils() {
    }

    /**
     * Returns the Solace equivalent of a JMS payload. A map becomes an SDTMap with the same
     * entries and a list an SDTStream with the same elements in order. Anything else, such as a
     * string or bytes, is returned as it is.
     */
    public static Object mapToSolace(Object payload) {
        if (payload instanceof Map<?, ?> map) {
            SDTMap sdtMap = JCSMPFactory.onlyInstance().createMap();
            map.forEach((key, value) -> {
                try {
                    sdtMap.putObject(String.valueOf(key), value);
                } catch (SDTException e) {
                    throw new IllegalArgumentException("Cannot map entry %s to Solace".formatted(key), e);
                }
            });
            return sdtMap;
        }
        if (payload instanceof List<?> list) {
            SDTStream sdtStream = JCSMPFactory.onlyInstance().createStream();
            list.forEach(sdtStream::writeObject);
            return sdtStream;
        }
        return payload;
    }
}
