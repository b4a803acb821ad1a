package evrivo.gui;

/**
 * Five constants with no fields or methods; callers give them meaning.
 */
public enum SaveChanges {
	SALVAR_ALTERACOES, DESCARTAR_ALTERACOES, CANCELAR, NOVO, DESCARTAR_TODOS;
}
