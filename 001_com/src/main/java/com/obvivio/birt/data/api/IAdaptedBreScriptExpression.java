package com.obvivio.birt.data.api;

/**
 * 
 * Adapted BRE expression.
 * 
 *
 */
public interface IAdaptedBreScriptExpression {
    /**
     * Text of the expression before it was adapted.
     */
    String getOriginalText( );
}
