/*
 * Translates CSP expression syntax trees into Handel-C source text by walking them with the
 * depth-first adapter and appending fragments to one accumulated string, which getHcCode reads
 * back. Each case method writes its operator or wrapper text around recursive apply calls on its
 * children, so the output order follows the tree. Set literals and event sets become nested union
 * calls over singleton lookup-table entries. Empty sets and elements of uninferable type are
 * resolved through the directives visitor, keyed by the current definition, so
 * setCurrentDefinition must be called before such nodes are visited. The isExpression flag decides
 * whether an if is written as a conditional expression or as an if/else statement.
 */
package evrivo.visitors;

import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.UndefinedEmptySetTypeException;
import evrivo.messages.HandelC;

import java.util.List;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAddMathExpr;
import lmf.formula.csp.node.ACspAndLogicalExpr;
import lmf.formula.csp.node.ACspArgument;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspBaseEventList;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspDiffMathExpr;
import lmf.formula.csp.node.ACspDivMath1Expr;
import lmf.formula.csp.node.ACspEqualRelationalExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspGtRelationalExpr;
import lmf.formula.csp.node.ACspGteRelationalExpr;
import lmf.formula.csp.node.ACspIfExpr;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedElementList;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspLtRelationalExpr;
import lmf.formula.csp.node.ACspLteRelationalExpr;
import lmf.formula.csp.node.ACspMinusExpr;
import lmf.formula.csp.node.ACspMulMath1Expr;
import lmf.formula.csp.node.ACspNameCallExpr;
import lmf.formula.csp.node.ACspNotEqualRelationalExpr;
import lmf.formula.csp.node.ACspNotExpr;
import lmf.formula.csp.node.ACspNumberValue;
import lmf.formula.csp.node.ACspOrLogicalExpr;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRangeCollectionElement;
import lmf.formula.csp.node.ACspRemainderMath1Expr;
import lmf.formula.csp.node.ACspSet;
import lmf.formula.csp.node.ACspSetValue;
import lmf.formula.csp.node.ACspTupleValue;
import lmf.formula.csp.node.PCollectionElement;
import lmf.formula.csp.node.PElementList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PEventList;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

/**
 * Children are visited through this same visitor, so a subclass that overrides one case changes
 * the output for every nested occurrence of that node as well.
 */
public class ExpressionsVisitor extends ExtendedDepthFirstAdapter
{
    
    //visitador de directivas
    protected DirectivesVisitor directives;
    //codigo de HandelC 
    protected String hcCode;
    //definicion actual
    protected String currentDefinition;
 
    /**
     * True only while caseACspSetValue is visiting its set, which makes caseACspArgument wrap each
     * argument in the singleton macro.
     */
    private boolean isSet;
    private boolean isArrayIndex;
    /**
     * When true, an if is emitted as a conditional expression; when false, as an if/else
     * statement. Function-call arguments and if conditions force it to true while they are
     * translated.
     */
    private boolean isExpression;
    
    
    protected List<String> inputVarNamesOfMultiComm;
    protected List<String> inputVarTypesOfMultiComm;
    protected List<String> inputVarValuesOfMultiComm;

    //constructor de la clase
    public ExpressionsVisitor (
    		DirectivesVisitor directives, 
    		boolean isExpression)
    {
        this.directives = directives;
        currentDefinition = "";
        hcCode = "";
        // The caller picks the starting mode: a visitor built with false emits top-level ifs as
        // statements.
        this.isExpression = isExpression;
        this.isSet = false;
        this.isArrayIndex = false;
    }
    
    public boolean getIsExpression ()
    {
        return this.isExpression;
    }
    
    public void setIsExpression (boolean newIsExpression)
    {
        this.isExpression = newIsExpression;
    }
    
    //getter del codigo de HandelC
    public String getHcCode () {
        return hcCode;
    }
    
    public void resetHcCode (){
        // Output accumulates across apply calls, so it must be cleared before one visitor is
        // reused for another expression.
        hcCode = "";
    }
    
    public void setCurrentDefinition(String def) {
        // The name is the key for set-type and procedure-argument lookups in the directives.
        // Visiting an empty set or an element of unknown type under a name the directives lack
        // throws.
        this.currentDefinition = def;
    }
        
    /**
     * Left empty so the adapter does not descend into channel and datatype declarations; they
     * contribute no text, and the same holds for asserts below.
     */
    public void caseACspChannelDefinition (ACspChannelDefinition present) {
    }  
    
    public void caseACspDatatypeDefinition (ACspDatatypeDefinition present) {
    }

    //para la conjuncion logica
    public void caseACspAndLogicalExpr (ACspAndLogicalExpr present)
    {       
        // Each operand is wrapped so that a disjunction inside a conjunction keeps its grouping,
        // because disjunction emits its operands bare.
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.SPACE + HandelC.LOGICAL_AND + HandelC.SPACE;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }
    
    //para la disjuncion logica
    public void caseACspOrLogicalExpr (ACspOrLogicalExpr present)
    {
        // Operands are emitted bare; a disjunction nested inside another operator gets its
        // grouping only from that operator's wrapping.
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.SPACE + HandelC.LOGICAL_OR + HandelC.SPACE;
        present.getRightExpr().apply(this);
    }

    //para la funcion de negacion logica
    public void caseACspNotExpr (ACspNotExpr present)
    {        
        hcCode+= HandelC.LOGICAL_NOT;
        hcCode+= HandelC.PAR_BEGIN;
        present.getExpression().apply(this);
        hcCode+= HandelC.PAR_END;        
    }

    //para los numeros, tanto enteros como reales
    public void caseACspNumberValue (ACspNumberValue present){       
        // The node's own text is copied, so integer and real literals come out exactly as written,
        // apart from surrounding whitespace.
        hcCode+= present.toString().trim();
    }

    //funcion de suma aritmetica
    public void caseACspAddMathExpr (ACspAddMathExpr present)
    {        
        // Both operands are emitted bare, so a+b+c comes out as a, MATH_SUM, b, MATH_SUM, c, and
        // any grouping comes from the enclosing operator.
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.MATH_SUM;       
        present.getRightExpr().apply(this);
    }

    //funcion de resta aritmetica
    public void caseACspDiffMathExpr (ACspDiffMathExpr present)
    {
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.MATH_DIFF;        
        // Only the right operand is wrapped, since subtraction is not associative: a-(b-c) keeps
        // its parentheses, while a bare right side would read as (a-b)-c.
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);    
        hcCode+= HandelC.PAR_END;
    }

    //funcion de multiplicacion aritmetica
    public void caseACspMulMath1Expr (ACspMulMath1Expr present)
    {
        // Both operands are parenthesised because add emits its operands, and diff its left one,
        // without parentheses. Without this, (a+b)*c would come out as a+b*c. The same holds for division,
        // remainder and the relational operators below.
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.MATH_MULT;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //funcion de division aritmetica
    public void caseACspDivMath1Expr (ACspDivMath1Expr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.MATH_DIV;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //funcion de remainder
    public void caseACspRemainderMath1Expr (ACspRemainderMath1Expr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.MATH_REMAINDER;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }  

    //funcion de negacion aritmetica
    @Override
    public void caseACspMinusExpr (ACspMinusExpr present)
    {
        // The operand is wrapped so that negating a sum negates all of it, giving -(a+b) rather
        // than -a+b.
        hcCode+= HandelC.MATH_NEG;
        hcCode+= HandelC.PAR_BEGIN;
        present.getExpression().apply(this);
        hcCode+= HandelC.PAR_END;
    }    

    //para la expresion de igualdad relacional
    @Override
    public void caseACspEqualRelationalExpr (ACspEqualRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_EQUALS;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //para la expresion de no igualdad relacional
    @Override
    public void caseACspNotEqualRelationalExpr (ACspNotEqualRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_NOT_EQUALS;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //para la expresion mayor que relacional
    @Override
    public void caseACspGtRelationalExpr (ACspGtRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_GREATER;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //para la expresion mayor o igual que relacional
    @Override
    public void caseACspGteRelationalExpr (ACspGteRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_GREATER_EQUALS;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //para la expresion menor que relacional
    @Override
    public void caseACspLtRelationalExpr (ACspLtRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_LESS;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }

    //para la expresion menor o igual que relacional
    @Override
    public void caseACspLteRelationalExpr (ACspLteRelationalExpr present)
    {
        hcCode+= HandelC.PAR_BEGIN;
        present.getLeftExpr().apply(this);
        hcCode+= HandelC.PAR_END;
        hcCode+= HandelC.REL_LESS_EQUALS;
        hcCode+= HandelC.PAR_BEGIN;
        present.getRightExpr().apply(this);
        hcCode+= HandelC.PAR_END;
    }
    
    //los valores de tuplas no se traducen
    @Override
    public void caseACspTupleValue (ACspTupleValue present)
    {
    }
        
    
     //para conjuntos
    @Override
    public void caseACspSetValue (ACspSetValue present)
    {
        // Raised only for the set's own traversal so that arguments reached through it are wrapped
        // as singletons; it is cleared afterwards, so arguments outside a set value are emitted
        // bare.
        this.isSet = true;
        present.getSet().apply(this);
        this.isSet = false;
    }
    
    
    @Override
    public void caseACspSet (ACspSet present)
    {
        // A null element list denotes the empty set. Its element type cannot be read from the
        // tree, so it comes from the directives entry for the current definition.
        PElementList elements = present.getElementList();
        if (elements != null){ 
            elements.apply(this);        
        }
        else {   
            hcCode += getCurrentEmptySet();
        }        
    } 
        
    //para elementos de conjunto
    @Override
    public void caseACspLinkedElementList (ACspLinkedElementList present)
    {
        PCollectionElement element = present.getCollectionElement();
        // A range element emits nothing. The next node is visited only in the other branch, so
        // nothing after a range element in the list is emitted either.
        if ( element instanceof ACspRangeCollectionElement ) {
            //los rangos no se traducen
        }
        else if ( element instanceof ACspCollectionElement ) {
                              
            // Builds a right-nested union: elements e1, e2 and e3 give union(e1, union(e2, e3)),
            // with the innermost tail written by the next list node.
            hcCode += HandelC.SET_UNION + HandelC.PAR_BEGIN;
            element.apply(this);
            hcCode += HandelC.SEP_ARGUMENTS;
            present.getNext().apply(this);
            hcCode += HandelC.PAR_END;
            
        }
        
    }
        
    @Override
    public void caseACspArgument ( ACspArgument present )
    {
        // The macro name is the singleton set variable name joined to the macro suffix. It is
        // applied only inside a set value, giving macro(expr).
        String macro = HandelC.getInstance().getSetVarOf(HandelC.SINGLETON) + HandelC.UNDERSCORE + HandelC.MACRO;
        if (this.isSet)
            hcCode+= macro + HandelC.PAR_BEGIN;
        present.getExpression().apply(this);
        if (this.isSet)
            hcCode+= HandelC.PAR_END;
    }
        
    
    @Override
    public void caseACspLinkedArgumentList (ACspLinkedArgumentList present)
    {
        // A separator follows each linked node's argument, before the output of the next node.
        present.getArgument().apply(this);
        hcCode += HandelC.SEP_ARGUMENTS;
        present.getNext().apply(this);
    }
    
    @Override
    public void caseACspNameCallExpr (ACspNameCallExpr present)
    {
        // The whole node's text is copied, trimmed, whereas a constant call copies only its name
        // token.
        hcCode+= present.toString().trim(); 
    }
    
    @Override
    public void caseACspConstantCallExpr ( ACspConstantCallExpr present)
    {
        hcCode+= present.getName().getText().trim();
    }
    
           
        
    //para conjuntos de eventos
    @Override
    public void caseACspProductionsSet (ACspProductionsSet present)
    {
        // A null event list is the empty event set, emitted as the empty-set variable for
        // channels.
        PEventList elements = present.getEventList();
        if (elements != null){
            elements.apply(this);
        }
        else{
            hcCode += HandelC.getEmptySetVarOf(HandelC.CHANNEL);
        }
    }
    
    
    @Override
    public void caseACspLinkedEventList(ACspLinkedEventList present)
    {
        PEvent event = present.getEvent();        
        // Event sets nest like element sets: {|a, b, c|} yields union(ev(a), union(ev(b), ev(c))),
        // and the base node writes the last event without a union.
        hcCode += HandelC.SET_UNION + HandelC.PAR_BEGIN;
        event.apply(this);
        hcCode += HandelC.SEP_ARGUMENTS;
        present.getNext().apply(this);
        hcCode += HandelC.PAR_END;
    
    }
    
    @Override
    public void caseACspBaseEventList(ACspBaseEventList present)
    {
        PEvent event = present.getEvent();
        event.apply(this);
    
    }
        
        
    
    @Override
    public void caseACspEvent(ACspEvent present)
    {
        // Only the channel name is used. The event becomes an index into the channel singleton
        // lookup table, and the index is the name HandelC.getChannelName returns for that channel.
        String event = present.getChannelName().getText().trim();
        String lut = HandelC.getInstance().getSingletonSetsLookupTableName(HandelC.CHANNEL);
        String channel = HandelC.getInstance().getChannelName(event);
        hcCode+=  lut + HandelC.ARRAY_BEGIN + channel + HandelC.ARRAY_END;    
    }
    
    //como expresion condicional o como sentencia if/else
    @Override
    public void caseACspIfExpr ( ACspIfExpr present )
    {
        // Expression mode emits a conditional. The condition, the then-expression and the
        // else-expression are each wrapped, and the whole is wrapped again so it can sit inside
        // any operator.
        if ( this.isExpression ){
            hcCode += HandelC.PAR_BEGIN;
            hcCode += HandelC.PAR_BEGIN;
            present.getCondition().apply(this);
            hcCode += HandelC.PAR_END + HandelC.CONDITIONAL_COND + HandelC.SPACE;
            hcCode += HandelC.PAR_BEGIN;
            present.getThenExpr().apply(this);
            hcCode += HandelC.PAR_END +  HandelC.CONDITIONAL_SEP + HandelC.SPACE;
            hcCode += HandelC.PAR_BEGIN;
            present.getElseExpr().apply(this);
            hcCode += HandelC.PAR_END + HandelC.SPACE;
            hcCode += HandelC.PAR_END;
        }
        else{
            // Statement mode translates the condition in expression mode and casts it to the
            // boolean type, so an if nested in the condition becomes a conditional expression. The
            // mode is set back to false so the then and else branches are emitted as statements,
            // and an if nested in a branch becomes its own if/else.
            hcCode += HandelC.IF + HandelC.PAR_BEGIN;
            this.setIsExpression(true);
            hcCode += HandelC.PAR_BEGIN + HandelC.BOOLEAN + HandelC.PAR_END + HandelC.PAR_BEGIN;
            present.getCondition().apply(this);
            hcCode += HandelC.PAR_END;
            this.setIsExpression(false);
            hcCode += HandelC.PAR_END + HandelC.BLOCK_BEGIN;
            present.getThenExpr().apply(this);
            hcCode += HandelC.BLOCK_END + HandelC.SPACE;
            hcCode += HandelC.ELSE + HandelC.SPACE + HandelC.BLOCK_BEGIN;
            present.getElseExpr().apply(this);
            hcCode += HandelC.BLOCK_END + HandelC.SPACE;
        }            
    }  
    
    @Override
    public void caseACspAssert ( ACspAssert present )
    {
    }
    
    //llamada a funcion
    @Override
    public void caseACspFunctionCallExpr(ACspFunctionCallExpr present)
    {
        // getHCFunction returns an empty string for a name with no Handel-C counterpart, and the
        // CSP name is then emitted unchanged.
        String functionName = present.getName().getText();
        String hcName = HandelC.getInstance().getHCFunction(functionName);
        if (hcName.equals(""))
        	hcName = functionName;
        this.hcCode += hcName;
        // A call without arguments gets no parentheses. Arguments are always translated in
        // expression mode, and the previous mode is restored afterwards, so a call inside a
        // statement-mode if leaves that mode intact.
        if (present.getArguments() != null){
        	this.hcCode += HandelC.PAR_BEGIN;
        	boolean oldIsExpression = this.isExpression;
        	this.setIsExpression (true);
            present.getArguments().apply(this);
            this.setIsExpression (oldIsExpression);
            this.hcCode += HandelC.PAR_END;            
        }
        
    }
    
    //metodo auxiliar para obtener cast
    protected String getUnsignedCastForInteger(){
        // The returned prefix ends with an opened parenthesis for the operand, so the caller must
        // append PAR_END after the operand, as translateCollectionElement does.
        return HandelC.PAR_BEGIN + HandelC.UNSIGNED + HandelC.SPACE + HandelC.INT + HandelC.PAR_END + HandelC.PAR_BEGIN ;
    }
    
    private String getCurrentEmptySet(){
        return HandelC.getEmptySetVarOf(this.getCurrentEmptySetType());
    }
    
    private String getCurrentEmptySetType(){
        String type = "";
        // When the directives hold no set type for the current definition,
        // UndefinedEmptySetTypeException is thrown, so an empty set is never emitted without a
        // type.
        if (this.directives.containsSetType(this.currentDefinition)){
            type = this.directives.getSetType(this.currentDefinition);
        }
        else{
            throw new UndefinedEmptySetTypeException(this.currentDefinition);
        }
        return type;
    }
    
    @Override
    public void caseACspCollectionElement(ACspCollectionElement present){
    	// A fresh inference visitor for each element infers the type of that element alone.
    	MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
    	present.apply(inference);
        CspType type = inference.getType();
        String name = present.toString().trim();
        // For an unknown type, the element is treated as a procedure parameter and looked up by
        // its trimmed text in the directives' argument map for the current definition. The map's
        // value is already a Handel-C type name, and integer handling applies only when it equals
        // INTEGERL. An element that is neither inferable nor a known parameter throws
        // CouldNotInferTypeException.
        if ( type instanceof CspUnknownType ){
            if ( this.directives.containsProcArguments(this.currentDefinition) &&
                 this.directives.getProcArguments(this.currentDefinition).containsKey(name)){
                    String hcType = ((String) this.directives.
                        getProcArguments(this.currentDefinition).get(name)).trim();
                    boolean isInteger = (hcType.equals(HandelC.INTEGERL))? true : false;
                    this.translateCollectionElement(hcType, isInteger, present);
                }
            else{
                throw new CouldNotInferTypeException(name,this.currentDefinition);                
            }           
        }
        else {
            // For a known type, the CSP type's text is mapped to its Handel-C name, and only
            // CspIntType counts as integer.
            boolean isInteger = (type instanceof CspIntType)? true : false;
            String hcType = HandelC.getInstance().getHandelCTypeName(type.toString()); 
            this.translateCollectionElement(hcType, isInteger, present);
        }
    }
    
    protected void translateCollectionElement(String hcType, boolean isInteger, ACspCollectionElement present){
        // Emits the element as an index into the singleton lookup table for its type. For an
        // integer element n+1, the text is the table name, ARRAY_BEGIN, the unsigned int cast
        // prefix, n+1, PAR_END, ARRAY_END. Other types get the bare expression as the index.
        String lut = HandelC.getInstance().getSingletonSetsLookupTableName(hcType);
        this.hcCode += lut + HandelC.ARRAY_BEGIN;
        if (isInteger)
            this.hcCode += this.getUnsignedCastForInteger();
        present.getMathExpr().apply(this);
        if (isInteger)
            this.hcCode += HandelC.PAR_END;
        this.hcCode += HandelC.ARRAY_END ;	    
    }
}
