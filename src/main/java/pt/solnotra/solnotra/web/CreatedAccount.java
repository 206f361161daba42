/*
 * Plain public fields with no checks; Serializable so that it can be carried inside
 * RegistrationNotConfirmedException, which as an Exception is serializable too.
 */
package pt.solnotra.solnotra.web;

import java.io.Serializable;

/*
 * The details of a newly created Clix account.
 */
public class CreatedAccount implements Serializable {
	public String username;
	public String email;
	public String password;
	public String remQuestion;
	public String remAnswer;
}
