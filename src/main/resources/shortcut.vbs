' Registers Obbebex to start at logon: makes a shortcut in the user's Startup folder.
' Argument: 0 starts the installed program from its folder, 1 and 2 start it through Java Web Start
' (the stable and the development release). The texts str1 .. str8 are put in at the line below.
Option Explicit
Dim str1, str2, str3, str4, str5, str6, str7, str8
'include
Dim shell, fso, mode, folder, path, link
Set shell = CreateObject("WScript.Shell")
Set fso = CreateObject("Scripting.FileSystemObject")
mode = "0"
If WScript.Arguments.Count > 0 Then mode = WScript.Arguments(0)
If MsgBox(str3, vbYesNo + vbQuestion, str4) <> vbYes Then
	MsgBox str7, vbInformation, str4
	WScript.Quit 1
End If
folder = shell.SpecialFolders("Startup")
path = fso.BuildPath(folder, str1 & ".lnk")
If fso.FileExists(path) Then
	If MsgBox(str6, vbYesNo + vbQuestion, str4) <> vbYes Then
		MsgBox str7, vbInformation, str4
		WScript.Quit 1
	End If
End If
On Error Resume Next
Set link = shell.CreateShortcut(path)
link.Description = str2
link.WorkingDirectory = shell.CurrentDirectory
If mode = "0" Then
	link.TargetPath = "javaw.exe"
	link.Arguments = "-cp ""obbebex.jar;lib\*"" obbebex.swt.SWTMainWindow"
ElseIf mode = "1" Then
	link.TargetPath = "javaws.exe"
	link.Arguments = """" & fso.BuildPath(shell.CurrentDirectory, "obbebex.jnlp") & """"
Else
	link.TargetPath = "javaws.exe"
	link.Arguments = """" & fso.BuildPath(shell.CurrentDirectory, "obbebex_dev.jnlp") & """"
End If
link.Save
If Err.Number <> 0 Then
	MsgBox str8 & vbCrLf & Err.Description, vbExclamation, str4
	WScript.Quit 2
End If
MsgBox str5, vbInformation, str4
