/*
 * The rule expressions that FuncReplaceVisitor rewrites as SQL: a CEL-like language of logic,
 * comparisons (and 'in'), arithmetic, string and list literals, function calls, and member paths
 * with member calls, indexes and slices, e.g.
 *   request.auth.uid == resource.data.owner && resource.data.tags[0:2].hasAll(['a']) || !(math.abs(x) > 3)
 * The build generates CelLexer, CelParser and CelBaseVisitor from it.
 */
grammar Cel;

expr
    : NOT? logicExprOr
    ;

logicExprOr
    : left=logicExprOr '||' right=logicExprAnd
    | logicExprAnd
    ;

logicExprAnd
    : left=logicExprAnd '&&' right=relation
    | relation
    ;

relation
    : left=relation op=('==' | '!=' | '<' | '<=' | '>' | '>=' | 'in') right=addition
    | addition
    ;

addition
    : left=addition op=('+' | '-') right=multiplication
    | multiplication
    ;

multiplication
    : left=multiplication op=('*' | '/' | '%') right=member
    | member
    ;

member
    : stringLit (memFuncCall | indexAccess | sliceAccess)*
    | listLit (memFuncCall | indexAccess | sliceAccess)*
    | funcCall (memAccess | memFuncCall | indexAccess | sliceAccess)*
    | longIdentifier
    | NOT? LPAREN logicExprOr RPAREN
    | NUMBER
    | TRUE
    | FALSE
    | NULL
    ;

stringLit
    : STRING
    ;

listLit
    : '[' exprList? ']'
    ;

longIdentifier
    : IDENTIFIER (memAccess | memFuncCall | indexAccess | sliceAccess)*
    ;

memAccess
    : '.' IDENTIFIER
    ;

memFuncCall
    : '.' funcCall
    ;

indexAccess
    : '[' addition ']'
    ;

sliceAccess
    : '[' addition ':' addition ']'
    ;

funcCall
    : IDENTIFIER LPAREN exprList? RPAREN
    ;

exprList
    : expr (',' expr)*
    ;

NOT : '!' ;
LPAREN : '(' ;
RPAREN : ')' ;
TRUE : 'true' ;
FALSE : 'false' ;
NULL : 'null' ;
NUMBER : [0-9]+ ('.' [0-9]+)? ;
STRING
    : '"' (~["\\\r\n] | '\\' .)* '"'
    | '\'' (~['\\\r\n] | '\\' .)* '\''
    ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
