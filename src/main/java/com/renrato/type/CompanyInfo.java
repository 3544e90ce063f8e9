package com.renrato.type;

/**
 * The company of GetCompnayInfoResult. Nothing of it is read.
 */
public class CompanyInfo {
}
