package com.ibm.rmi.corba;

/**
 * Keeps the TypeCodes by repository id, so recursive TypeCodes can be resolved.
 */
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl tc);
    TypeCodeImpl getTypeCode(String id);
}
