/*
 * Defines a stored payment-notification record that TableRecord maps to a table named
 * NotifycationPays, with the id field as its primary key.
 */
package brisabex.darc.modelo;

import androidx.annotation.Keep;

import w2.TableRecord;

@Keep
public class NotifycationPays extends TableRecord{

	public long id;
	public  String  fechaNotificacion;
	public  String  fechaDeposito;
	public  String  Banco;
	public double   Monto;
	public String 	Referencia;
	public String   Informacion;
	public String   toack;
	public String   estado;

	public NotifycationPays ()
	{
		super(NotifycationPays.class);
		SetTableName("NotifycationPays");
		SetPrimaryKey("id");
	}
}
