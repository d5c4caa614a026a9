/*
 * Admin-only screen that lists, creates, re-passwords and deletes users stored in AppDatabase.
 * onCreate closes the screen unless the session is an admin, then attaches a UserAdapter whose
 * callbacks lead back to the password-change and delete handlers here. Each change runs in
 * lifecycleScope and writes through the user DAO; creating and deleting then reload the list
 * through loadUsers, which onResume also runs each time the screen returns. Validation errors
 * appear as Snackbars while the dialog stays open.
 */
package com.ralnolix.pdv.ui.users

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.ralnolix.pdv.R
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.data.model.User
import com.ralnolix.pdv.databinding.ActivityUsersBinding
import com.ralnolix.pdv.util.PasswordHasher
import kotlinx.coroutines.launch

class UsersActivity : AppCompatActivity() {
    private lateinit var binding: ActivityUsersBinding
    private val db by lazy { AppDatabase.get(this) }
    private val session by lazy { SessionManager(this) }

    /**
     * The adapter is first touched in onCreate, so session.userId() is read once there and kept
     * for the life of the activity.
     */
    private val adapter by lazy {
        UserAdapter(
            currentUserId = session.userId(),
            onChangePassword = ::showChangePasswordDialog,
            onDelete = ::deleteUser
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // finish() does not stop onCreate by itself, so the return keeps the list and the add
        // button from being set up for non-admins.
        if (!session.isAdmin()) {
            finish()
            return
        }

        binding.usersRecycler.layoutManager = LinearLayoutManager(this)
        binding.usersRecycler.adapter = adapter

        binding.addUserButton.setOnClickListener {
            showCreateUserDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { loadUsers() }
    }

    /**
     * The DAO call suspends, and the code after it runs back on lifecycleScope's main dispatcher,
     * so the adapter and the label can be updated directly. For example, three rows give the label
     * "3 usuários".
     */
    private suspend fun loadUsers() {
        val users = db.userDao().getAll()
        adapter.submit(users)
        binding.usersCountLabel.text = "${users.size} usuários"
    }

    private fun showCreateUserDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_user, null)

        val fullNameInput = dialogView.findViewById<EditText>(R.id.fullNameInput)
        val usernameInput = dialogView.findViewById<EditText>(R.id.usernameInput)
        val passwordInput = dialogView.findViewById<EditText>(R.id.passwordInput)
        val confirmPasswordInput = dialogView.findViewById<EditText>(R.id.confirmPasswordInput)
        val roleInput = dialogView.findViewById<EditText>(R.id.roleInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Novo usuário")
            .setView(dialogView)
            .setPositiveButton("Salvar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        // Own click handler keeps the dialog open while validation fails
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog exists on screen, which is why the
            // handler is attached inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val fullName = fullNameInput.text.toString().trim()
                val username = usernameInput.text.toString().trim()
                val password = passwordInput.text.toString().trim()
                val confirmPassword = confirmPasswordInput.text.toString().trim()
                // An empty role becomes OPERADOR, and any typed role is uppercased, so " admin "
                // is stored as "ADMIN".
                val role = roleInput.text.toString().trim().uppercase().ifBlank { "OPERADOR" }

                // The user and its hash are built before any check runs, but the user is only
                // inserted once all three checks below pass. A blank full name falls back to the
                // username.
                val user = User(
                    username = username,
                    passwordHash = PasswordHasher.hash(password),
                    role = role,
                    fullName = fullName.ifBlank { username }
                )

                lifecycleScope.launch {
                    // Both fields are trimmed first, so "abc " fails and "abcd" passes. Each
                    // failed check returns early and leaves the dialog open with what was typed.
                    if (username.isBlank() || password.length < 4) {
                        Snackbar.make(binding.root, "Preencha usuário e senha com ao menos 4 caracteres", Snackbar.LENGTH_LONG).show()
                        return@launch
                    }
                    if (password != confirmPassword) {
                        Snackbar.make(binding.root, "As senhas não conferem", Snackbar.LENGTH_LONG).show()
                        return@launch
                    }
                    // Uniqueness is checked with a lookup by the trimmed username before the
                    // insert.
                    if (db.userDao().findByUsername(username) != null) {
                        Snackbar.make(binding.root, "Usuário já existe", Snackbar.LENGTH_LONG).show()
                        return@launch
                    }

                    // The list is reloaded before the dialog closes, so the new user is already
                    // shown when it disappears.
                    db.userDao().insert(user)
                    loadUsers()
                    dialog.dismiss()
                    Snackbar.make(binding.root, "Usuário criado com sucesso", Snackbar.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }

    private fun showChangePasswordDialog(user: User) {
        // The dialog layout is built in code, and its padding values are raw pixels.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val input = EditText(this).apply { hint = "Nova senha" }
        val confirm = EditText(this).apply { hint = "Confirmar nova senha" }
        container.addView(input)
        container.addView(confirm)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Alterar senha")
            .setMessage("Nova senha para ${user.username}")
            .setView(container)
            .setPositiveButton("Salvar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val password = input.text.toString().trim()
                val confirmPassword = confirm.text.toString().trim()
                lifecycleScope.launch {
                    // The same trimmed length rule and match check as in user creation apply here.
                    if (password.length < 4) {
                        Snackbar.make(binding.root, "Senha deve ter ao menos 4 caracteres", Snackbar.LENGTH_LONG).show()
                        return@launch
                    }
                    if (password != confirmPassword) {
                        Snackbar.make(binding.root, "As senhas não conferem", Snackbar.LENGTH_LONG).show()
                        return@launch
                    }
                    // Only the stored hash for this user's id changes, and the list is not
                    // reloaded afterwards.
                    db.userDao().updatePassword(user.id, PasswordHasher.hash(password))
                    dialog.dismiss()
                    Snackbar.make(binding.root, "Senha alterada", Snackbar.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }

    private fun deleteUser(user: User) {
        // The account in the current session cannot delete itself, and this is checked before any
        // confirmation is shown.
        if (user.id == session.userId()) {
            Snackbar.make(binding.root, "Você não pode excluir seu próprio usuário", Snackbar.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Excluir usuário")
            .setMessage("Deseja excluir ${user.username}?")
            .setPositiveButton("Excluir") { _, _ ->
                lifecycleScope.launch {
                    // The row is removed first, and then the list and the count label are rebuilt
                    // from the database.
                    db.userDao().delete(user)
                    loadUsers()
                    Snackbar.make(binding.root, "Usuário excluído", Snackbar.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
