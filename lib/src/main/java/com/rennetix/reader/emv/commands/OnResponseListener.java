/*
 * Callback contract for reader frames: replies arrive with their ResponseTemplate, and spontaneous
 * frames arrive with an UnSolicitedType, each with the frame's tag-to-value map.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.ResponseTemplate;

import java.util.Map;

/**
 * Told of each frame the reader sends.
 */
public interface OnResponseListener {
    void onSolicitedResponse(ResponseTemplate template, Map<String, String> dataMap);

    void onUnsolicitedResponse(UnSolicitedType type, Map<String, String> dataMap);
}
