package com.zenlevio.im.bean;

/**
 * Type token of the FIND_ORG_GROUP_BY_IDS call; the reply is read from the raw JSON instead.
 */
public class ContactOrgGroup {
}
